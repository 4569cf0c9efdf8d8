/*
 * Declares a single callback for being told that tracking has finished.
 */
package com.rentavik.lib.apptracking;

public interface IAppTrackingListener
{
  void setTrackingFinished();
}
