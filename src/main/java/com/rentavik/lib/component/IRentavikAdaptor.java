/*
 * Every ad network adaptor meets this contract. It reports its type and network name, hands out a
 * banner view or prepares and shows a fullscreen interstitial, and tracks clicks. For an
 * interstitial, a caller asks prepareForAction until it returns true, then calls
 * precacheInterstitialAd and then showPrecachedInterstitialAd, which is the order the example
 * uses.
 */
package com.rentavik.lib.component;

import android.view.View;

/**
 * An ad network adaptor: shows its network's ad inline (banner) or fullscreen (interstitial).
 */
public interface IRentavikAdaptor
{
  /**
   * Actions the caller announces through prepareForAction.
   */
  enum AdaptorAction
  {
    /**
     * Callers pass the string from getActionName() to prepareForAction, not the enum constant.
     */
    PRECACHE_INTERSTITIAL("precacheInterstitial");

    private final String actionName;

    AdaptorAction(final String actionName) {
      this.actionName = actionName;
    }

    public String getActionName() {
      return actionName;
    }
  }

  enum RentavikAdType
  {
    BANNER_AD_TYPE,
    INTERSTITIAL_AD_TYPE
  }

  RentavikAdType getAdType();

  String getNetworkName();

  /**
   * @return the banner's view, or null for an interstitial, which is shown in its own activity
   */
  View getNewAd();

  View precacheAd();

  /**
   * Reports didLoad or failedToLoad to the listener once the interstitial is ready to show.
   */
  void precacheInterstitialAd();

  void showPrecachedInterstitialAd();

  /**
   * @param adaptorAction an AdaptorAction's name
   * @return false while the adaptor still prepares for the action
   */
  boolean prepareForAction(String adaptorAction);

  void reloadAd();

  void destroy();

  /**
   * Sends the click-tracking request, then opens the clicked page.
   */
  void trackClick();
}
