/*
 * Plays a video ad in the fullscreen activity, always as an interstitial. The constructor starts
 * SD-card watching and initialises the shared VideoCache, and processParams rejects responses
 * without a video URL. getNewAd and prepareForAction swap the remote URL for a cached file path
 * when one exists. A precache request for an uncached video starts a background fetch instead.
 * Launching goes through ActivtyLauncher with this adaptor as source. onBeforeLaunch publishes the
 * player parameters, createActivityIntent builds the intent, and
 * VideoFullscreen.sIsShowingVideoNow blocks canLaunch until onActivityClosed clears it.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rentavik.lib.component.IRentavikAdaptor.AdaptorAction;
import com.rentavik.lib.component.IRentavikAdaptor.RentavikAdType;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean.ResponseData;
import com.rentavik.lib.service.SdCardWatchingService;

import java.lang.ref.WeakReference;
import java.util.Map;

final class RentavikVideoAdaptor extends AbstractRentavikAdaptor
{
  static final String NETWORK_NAME = "rentavikVideo";

  /**
   * Marks whether the next launch plays from the cache; set by showVideoActivity and read in
   * onBeforeLaunch as the precached flag.
   */
  private boolean fromCache;
  private Integer showCloseAfter;
  private String videoUrl;
  private VideoCache videoCache;

  RentavikVideoAdaptor(final Context context, final String pubId) {
    super(context, pubId);
    tag = pubId + " VideoAdaptor";
    // start watching sd card changes
    SdCardWatchingService.startWatching(context);
    VideoCache.initCache(context);
    videoCache = VideoCache.getInstance();
  }

  private void showVideoActivity(boolean fromCache) {
    this.fromCache = fromCache;
    showActivity(getContext(), tag, this);
  }

  private VideoPlayerParams createPlayerParams(boolean precached) {
    final VideoPlayerParams params = new VideoPlayerParams();
    // A WeakReference keeps the player parameters from holding the adaptor alive.
    params.adaptor = new WeakReference<>(this);
    params.precached = precached;
    final ResponseData data = getResponseData();
    params.middleUrls = data.getMiddleUrls();
    params.endUrls = data.getEndUrls();
    return params;
  }

  // =======================================================================
  // Can be used directly by static android launcher
  // -----------------------------------------------------------------------
  static void showActivity(final Context context, final String logTag, final IActivityLauncherSource parent) {
    new ActivtyLauncher(parent, context).withLauncherTag(NETWORK_NAME)
                                        .withLogTag(logTag)
                                        .launch();
  }

  /**
   * Launches without an adaptor instance. It marks a video as showing before starting the activity
   * and clears the mark again, returning false, when the activity cannot be found. Unlike
   * createActivityIntent, it sets no SHOW_CLOSE_AFTER extra.
   */
  static boolean showActivity(final Context context, final String videoUrl, final VideoPlayerParams params, final String logTag) {
    boolean result;
    try {
      VideoFullscreen.sIsShowingVideoNow = true;
      RentavikVideoPlayerConfiguration.setVideoPlayerParams(videoUrl, params);
      Intent intent = new Intent(context.getApplicationContext(), RentavikFullscreenActivity.class);
      intent.putExtra("imlementationIdKey", VideoFullscreen.IMPLEMENTATION_ID);
      intent.putExtra(VideoFullscreen.VIDEO_URL, videoUrl);
      intent.putExtra(VideoFullscreen.HIDE_CLOSE_AFTER, 5000);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(intent);
      result = true;
    } catch (ActivityNotFoundException e) {
      VideoFullscreen.sIsShowingVideoNow = false;
      LOG.logError(logTag,
          "Cannot load Rentavik video player. Did you add "
              + RentavikFullscreenActivity.class.getCanonicalName()
              + " activity to your manifest file?");
      result = false;
    }
    return result;
  }

  // ==========================================
  // >> IRentavikAdaptor
  // >>
  // ------------------------------------------
  @Override
  protected final void processParams(final Map paramsMap) {
    super.processParams(paramsMap);
    final ResponseData data = getResponseData();
    videoUrl = data.getVideoUrl();

    showCloseAfter = data.getShowCloseAfter();
    // Example: a response without showCloseAfter gets 4000, which createActivityIntent passes as
    // SHOW_CLOSE_AFTER.
    if (showCloseAfter == null) {
      showCloseAfter = 4000;
    }

    // Both null and empty URLs throw.
    if ((videoUrl == null) || (videoUrl.length() == 0)) {
      throw new IllegalArgumentException("video url can not be null");
    }
  }

  @Override
  public final void onBeforeLaunch() {
    // fromCache must already be set by showVideoActivity, since the parameters published here
    // carry it as precached.
    VideoFullscreen.sIsShowingVideoNow = true;
    VideoPlayerParams params = createPlayerParams(fromCache);
    RentavikVideoPlayerConfiguration.setVideoPlayerParams(videoUrl, params);
  }

  @Override
  public final boolean canLaunch() {
    return !VideoFullscreen.sIsShowingVideoNow;
  }

  @Override
  public final RentavikAdType getAdType() {
    return RentavikAdType.INTERSTITIAL_AD_TYPE;
  }

  @Override
  public final String getNetworkName() {
    return NETWORK_NAME;
  }

  @Override
  public final View getNewAd() {
    // uses the cached file if there is one, then shows the player
    boolean videoUrlFromCache = false;
    // A cached file replaces videoUrl with its local path, which also holds for later launches.
    String path = VideoCache.hasFileInCache(videoUrl);
    if (null != path) {
      videoUrl = path;
      videoUrlFromCache = true;
    }
    showVideoActivity(videoUrlFromCache);
    return null;
  }
  
  @Override
  public final View precacheAd() {
    return null;
  }
  
  @Override
  public final void precacheInterstitialAd() {
    getAdaptorListener().didLoad(NETWORK_NAME, true);
  }
  
  @Override
  public final void showPrecachedInterstitialAd() {
    // show interstitial in cache
    // it has no need to load the content since it exists
    // only run the activity
    showVideoActivity(true);
  }
  
  @Override
  public final boolean prepareForAction(final String adaptorAction) {
    // starts caching the video when it is not cached yet and a precache is requested
    boolean result = true;
    // Example: an uncached video with the PRECACHE_INTERSTITIAL action starts a background fetch
    // and returns false. Any other action on an uncached video returns true, and a cached video
    // returns true after switching videoUrl to the local path.
    String path = VideoCache.hasFileInCache(videoUrl);
    if (null == path) {
      if(adaptorAction.equals(AdaptorAction.PRECACHE_INTERSTITIAL.getActionName())) {
        videoCache.fetchInBackground(videoUrl);
        result = false;
      }
    } else {
      videoUrl = path;
    }
    return result;
  }
  
  @Override
  public final void onActivityClosed(final String launcherTag) {
    // static vars
    VideoFullscreen.sIsShowingVideoNow = false;
  }
  
  @Override
  public final Intent createActivityIntent() {
    final Intent intent = new Intent(getContext().getApplicationContext(), RentavikFullscreenActivity.class);
    intent.putExtra("imlementationIdKey", VideoFullscreen.IMPLEMENTATION_ID);
    intent.putExtra(VideoFullscreen.VIDEO_URL, videoUrl);
    // HIDE_CLOSE_AFTER is fixed at 5000, while SHOW_CLOSE_AFTER comes from the response or its
    // 4000 default.
    intent.putExtra(VideoFullscreen.HIDE_CLOSE_AFTER, 5000);
    intent.putExtra(VideoFullscreen.SHOW_CLOSE_AFTER, showCloseAfter);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    return intent;
  }
}
