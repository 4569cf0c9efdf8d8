/*
 * Three callbacks through which an adaptor reports that its ad loaded, failed to load with a
 * message, or was clicked.
 */
package com.rentavik.lib.component;

/**
 * Hears what an adaptor's ad does; network is the adaptor's network name and interstitial tells
 * whether the ad is shown fullscreen.
 */
public interface IRentavikAdaptorListener
{
  void didLoad(String network, boolean interstitial);

  void failedToLoad(String network, boolean interstitial, String message);

  void adWasClicked(String network, boolean interstitial);
}
