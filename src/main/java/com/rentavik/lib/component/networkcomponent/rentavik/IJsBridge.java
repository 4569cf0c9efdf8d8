/*
 * Package-private contract to evaluate a JavaScript expression and later release its resources.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

interface IJsBridge
{
  void evaluate(final String jsExpression);
  void dispose();
}
