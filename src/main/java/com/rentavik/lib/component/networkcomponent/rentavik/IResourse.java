/*
 * Looks up a resource object by its name through one method.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

public interface IResourse
{
  Object getResource(final String name);
}
