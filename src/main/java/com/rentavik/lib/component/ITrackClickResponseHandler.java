package com.rentavik.lib.component;

/**
 * Receives the answer to a click-tracking request, on the main thread.
 */
public interface ITrackClickResponseHandler
{
  /**
   * @param response the answer's body, null when the request failed
   */
  void onResponse(String response);
}
