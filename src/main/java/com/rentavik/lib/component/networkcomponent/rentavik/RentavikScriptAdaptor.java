/*
 * Shows an ad built from an inline script or a URL in a WebView. The ad appears as a banner, or
 * through a fullscreen activity when the response marks it interstitial or an offer wall.
 * processParams reads the response into fields. getNewAd, precacheAd and precacheInterstitialAd
 * then post a message that the handler runs about 100 ms later, which loads the WebView, launches
 * the activity or reports the precache result. WebClient reports load, click and error events to
 * the adaptor listener. The static sScriptAdaptor and ScriptFullscreen.sIsShowing are set in
 * onBeforeLaunch and cleared in onActivityClosed, and canLaunch refuses while a script ad is
 * showing.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentavik.lib.component.IRentavikAdaptor.RentavikAdType;
import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.network.beans.CreativeDataType;
import com.rentavik.lib.network.beans.ResponseBean.ResponseData;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

final class RentavikScriptAdaptor extends AbstractRentavikAdaptor
{
  /**
   * The single ? is the slot removeDefaultMargins fills with the script body; the page has zero
   * padding and margin and a black background.
   */
  private static final String HTML_WRAPPER = "<html><head><style>html, body {padding: 0; margin: 0; border: 0; text-align: center; background-color: #000000;}</style></head><body>?</body></html>";
  static final String NETWORK_NAME = "rentavikScript";
  static final int ACTION_HANDLE_AD = 0;
  static final int ACTION_HANDLE_INTERSTITIAL = 1;
  static final int ACTION_HANDLE_INTERSTITIAL_PRECACHE = 2;
  
  static final LoggerExt LOG = LoggerExt.getInstance();
  /**
   * Holds the adaptor whose fullscreen activity is showing; set in onBeforeLaunch and cleared in
   * onActivityClosed.
   */
  static RentavikScriptAdaptor sScriptAdaptor;
  
  String content;
  String url;
  String dataToPost;
  WebView webView;
  boolean interstitial; 
  private Handler handler;
  private Integer interstitialShowTime;
  private ActivtyLauncher launcher;
  
  RentavikScriptAdaptor(final Context context, final String pubId)
  {
    super(context, pubId);
    tag = RentavikScriptAdaptor.class.getSimpleName() + pubId;
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Delayed messages are skipped once the adaptor reports itself destroyed.
        if (!isDestroyed()) {
          int action = msg.arg1;
          byte[] params = null;
          switch (action) {
            case ACTION_HANDLE_AD: {
              // With no URL, the inline content is loaded as HTML. Otherwise the URL is requested,
              // with dataToPost sent as the POST body on API level 5 and above, or appended as a
              // query string on older versions.
              if (null == url) {
                webView.loadDataWithBaseURL(null, content, "text/html",
                    "utf-8", null);
              } else {
                if (null != dataToPost) {
                  params = Utils.getParamsBytes(dataToPost);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                  webView.postUrl(url, params);
                } else {
                  webView.loadUrl(url + '?' + dataToPost);
                }
              }
              break;
            }
            case ACTION_HANDLE_INTERSTITIAL: {
              launchActivity();
              break;
            }
            case ACTION_HANDLE_INTERSTITIAL_PRECACHE: {
              // The precache result depends only on the interstitial flag: an interstitial reports
              // success, and anything else reports failure with an empty message.
              if (interstitial) {
                getAdaptorListener().didLoad(NETWORK_NAME, true);
              } else {
                getAdaptorListener().failedToLoad(NETWORK_NAME, true, "");
              }
              break;
            }
          }
        }
      }
      
      /**
       * Loads the url, posting the params where the platform supports POST,
       * otherwise appending them as a query string.
       * @param url as <code>String</code>
       * @param params as <code>String</code>
       */
      private void loadUrlWithParams(final String url, final String params) {
        byte[] postDataBytes = null;
        if (params != null) {
          postDataBytes = Utils.getParamsBytes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
          webView.postUrl(url, postDataBytes);
        } else {
          webView.loadUrl(url + '?' + params);
        }
      }
    };
  }

  /**
   * The per-ad isInterstitial value is checked first, and the response bean is consulted only when
   * that value is not 1. Example: per-ad null and bean 1 gives an interstitial, while null in both
   * gives a banner.
   */
  private void readInterstitialFlag(final ResponseData rd) {
    Integer interstVal = rd.getIsInterstitial(); 
    interstitial = interstVal != null && interstVal == 1;
    if (!interstitial) {
      interstVal = getResponseBean().getIsInterstitial();
      interstitial = interstVal != null && interstVal == 1;
    }
  }

  /**
   * Checks whether passed content has an "&lt;html&gt;" tag.
   * If it isn't found then the content is wrapped into a page without margins to prevent blank spaces
   * @param content of script
   * @return corrected script if needed
   */
  private static String removeDefaultMargins(final String content) {
    // Example: "x" becomes the wrapper page with "x" as its body, while content containing "<html"
    // or "<HTML" is returned unchanged.
    if (content.indexOf("<html") == -1 && content.indexOf("<HTML") == -1) {
      return HTML_WRAPPER.replace("?", content);
    }
    return content;
  }
  
  /**
   * An offer-wall format forces interstitial even if readInterstitialFlag found it false; it never
   * turns the flag off.
   */
  private void applyOfferWallFlag() {
    CreativeDataType crType = Utils.getDataTypeByCode(getResponseData().getFormat());
    if (CreativeDataType.OfferWall == crType) {
      interstitial = true;
    }
  }
  
  private WebView createWebView() {
    WebView view = new WebView(getContext()); 
    view.setClickable(true);
    view.setHorizontalScrollbarOverlay(true);
    view.setVerticalScrollbarOverlay(true);
    view.setWebViewClient(new WebClient(this));
    WebSettings webSettings = view.getSettings();
    webSettings.setSavePassword(false);
    webSettings.setSaveFormData(false);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSupportZoom(false);
    ViewGroup.LayoutParams lp = getLayoutParamsProvider().createLayoutParams();
    // Layout parameters come from the provider, but the height is always overridden to wrap the
    // content.
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    view.setLayoutParams(lp);
    return view;
  }

  // ==========================================
  //  >> IRentavikAdaptor
  //  >>
  //  >>
  // ------------------------------------------
  @Override
  protected final void processParams(Map paramsMap) {
    super.processParams(paramsMap);
    final ResponseData rd = getResponseData();
    readInterstitialFlag(rd);
    url = rd.getUrl();
    content = rd.getScript();
    dataToPost = rd.getDataToPost();
    // A script is required only when there is no URL, and only such inline content is wrapped to
    // remove default margins.
    if(null == url) {
      Utils.checkNotNull(content, "Script content is null");
      content = removeDefaultMargins(content);
    }
    applyOfferWallFlag();
    interstitialShowTime = rd.getInterstitialShowTime();
    // Without a value in the response, the show time defaults to 1800, which is passed to the
    // activity as the interstitialShowtime extra.
    if(interstitialShowTime == null) {
      interstitialShowTime = 1800;
    }
  }

  @Override
  public final void onBeforeLaunch() {
    sScriptAdaptor = this;
    ScriptFullscreen.sIsShowing = true;
  }
  
  @Override
  public final boolean canLaunch() {
    return !ScriptFullscreen.sIsShowing;
  }

  @Override
  public final RentavikAdType getAdType() {
    return interstitial ? RentavikAdType.INTERSTITIAL_AD_TYPE
        : RentavikAdType.BANNER_AD_TYPE;
  }

  @Override
  public final String getNetworkName() {
    return NETWORK_NAME;
  }

  @Override
  public final View getNewAd() {
    // banner: creates the web view and loads the content
    // interstitial: shows it through the launcher
    WebView view = null;
    final Message msg = handler.obtainMessage();
    // For a banner, the web view is created and stored now so it can be returned, and loading is
    // deferred about 100 ms to the handler. For an interstitial, null is returned and the launch
    // is deferred the same way.
    if(interstitial) {
      msg.arg1 = ACTION_HANDLE_INTERSTITIAL;
      handler.sendMessageDelayed(msg, 100);
    } else {
      msg.arg1 = ACTION_HANDLE_AD;
      view = createWebView();
      webView = view;
      handler.sendMessageDelayed(msg, 100);
    }
    return view;
  }
  
  @Override
  public final View precacheAd() {
    // same as getNewAd()
    return getNewAd();
  }
  
  @Override
  public final void precacheInterstitialAd() {
    // reports the pre-cache result from the handler
    final Message msg = handler.obtainMessage();
    msg.arg1 = ACTION_HANDLE_INTERSTITIAL_PRECACHE;
    handler.sendMessageDelayed(msg, 100);
  }
  
  @Override
  public final void showPrecachedInterstitialAd() {
    // show interstitial in cache
    // it has no need to load the content since it exists
    // only run the activity 
    launchActivity();
  }

  @Override
  public final void destroy() {
    super.destroy();
    if(null != webView) {
      webView.destroy();
    }
    webView = null;
    handler = null;
    launcher = null;
  }
  
  @Override
  public final Intent createActivityIntent() {
    final Intent intent = new Intent(getContext().getApplicationContext(), RentavikFullscreenActivity.class);
    intent.putExtra("imlementationIdKey", ScriptFullscreen.IMPLEMENTATION_ID);
    intent.putExtra("content", content);
    intent.putExtra("url", url);
    intent.putExtra("dataToPost", dataToPost);
    intent.putExtra("interstitialShowtime", interstitialShowTime);
    // content is dropped once handed to the activity
    content = null;
    return intent;
  }

  @Override
  public final void onActivityClosed(final String launcherTag) {
    // static vars
    ScriptFullscreen.sIsShowing = false;
    sScriptAdaptor = null;
  }
  
  @Override
  public final boolean prepareForAction(final String adaptorAction) {
    // no processing of precaching event
    return true;
  }
 
  @Override
  public final void reloadAd() {
    // Nothing happens without a web view or with null content, for example after
    // createActivityIntent has handed the content to the activity.
    if(null != webView) {
      if(null != content) {
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
      }
    }
  }
  

  @Override
  protected final ITrackClickResponseHandler createTrackClickHandler() {
    // The handler gets url as it is at this moment, and WebClient overwrites url with a clicked
    // link, so a handler created after a click reports that link.
    return new RentavikScriptTrackClickResponseHandler(getContext(), responseData, url);
  }

  final void launchActivity() {
    // Built once and reused for later launches until destroy clears it.
    if(null == launcher) {
      launcher = new ActivtyLauncher(this, getContext()).withLauncherTag(NETWORK_NAME).withLogTag(tag);
    }
    launcher.launch();
  }
  
  static class WebClient extends WebViewClient {
    /**
     * Set when a page finishes and cleared on the first navigation after it, so each finished page
     * yields at most one click report.
     */
    private boolean pageLoaded;
    private RentavikScriptAdaptor adaptor;
    
    WebClient(final RentavikScriptAdaptor adaptor) {
      this.adaptor = adaptor;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoaded = true;
      adaptor.getAdaptorListener().didLoad(NETWORK_NAME, false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      LOG.logDebug(adaptor.tag, "onPageStarted: {0}", url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
      LOG.logDebug(adaptor.tag, "onLoadResource: {0}", url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true keeps the web view from following any link itself. Only the first
      // navigation after a finished page counts as a click: it stores the link on the adaptor and
      // notifies the listener.
      if(pageLoaded) {
        // user click on link
        pageLoaded = false;
        adaptor.url = url;
        adaptor.getAdaptorListener().adWasClicked(NETWORK_NAME, false);
      }
      return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
        String description, String failingUrl) {
      String msg = "Failed to load " + failingUrl + " because of " + description;
      LOG.logError(adaptor.tag, msg);
      // The failing URL and the description are joined into the message passed to both the log and
      // the listener.
      adaptor.getAdaptorListener().failedToLoad(NETWORK_NAME, false, msg);
    }
  }
}
