/*
 * A static ConcurrentHashMap keyed by video url, so params stored there outlive the adaptor call
 * that stored them and can be read from the activity's side.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the video player's params from the adaptor to the fullscreen player, by video url.
 */
final class RentavikVideoPlayerConfiguration
{
  private static final Map<String, VideoPlayerParams> PARAMS = new ConcurrentHashMap<String, VideoPlayerParams>();

  private RentavikVideoPlayerConfiguration() { }

  /**
   * ConcurrentHashMap rejects null, so a null url or null params throws NullPointerException. A
   * second put for the same url replaces the first one's params.
   */
  static void setVideoPlayerParams(final String url, final VideoPlayerParams params) {
    PARAMS.put(url, params);
  }

  /**
   * A null url throws NullPointerException, and an unknown url returns null.
   */
  static VideoPlayerParams getVideoPlayerParams(final String url) {
    return PARAMS.get(url);
  }

  static void removeVideoPlayerParams(final String url) {
    PARAMS.remove(url);
  }
}
