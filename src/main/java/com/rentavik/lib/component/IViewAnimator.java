/*
 * Declares a single operation, animate, for objects that run an animation.
 */
package com.rentavik.lib.component;

public interface IViewAnimator
{
  void animate();
}
