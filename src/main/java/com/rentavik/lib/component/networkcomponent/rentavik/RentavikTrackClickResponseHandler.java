/*
 * Ends a click: once the click-tracking request has answered, with a body or with null, it opens
 * the data's click url with an ACTION_VIEW intent. The answer is only logged, so a failed tracking
 * request still opens the page. Subclasses can change the page by overriding getClickUrl, and the
 * log tag through logTag.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.network.beans.ResponseBean.ResponseData;
import com.rentavik.lib.util.LoggerExt;

/**
 * Once the click-tracking request has answered (or failed), opens the click url in the browser.
 */
public class RentavikTrackClickResponseHandler implements ITrackClickResponseHandler
{
  static final LoggerExt LOG = LoggerExt.getInstance();

  protected String logTag = "RentavikTrackClickResponseHandler";
  private final Context context;
  private final ResponseData data;

  public RentavikTrackClickResponseHandler(final Context context, final ResponseData data)
  {
    this.context = context;
    this.data = data;
  }

  /**
   * @return the url the click opens
   */
  protected String getClickUrl() {
    return data.getClickUrl();
  }

  @Override
  public void onResponse(final String response) {
    LOG.logDebug(logTag, "Click tracked, answer: {0}", response);
    final String url = getClickUrl();
    if (url == null) {
      LOG.logWarning(logTag, "No click url to open");
      return;
    }
    try {
      // FLAG_ACTIVITY_NEW_TASK is added because the context may be the application rather than an
      // Activity. When no app handles the url, the error is only logged.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      LOG.logError(logTag, "No activity opens {0}", url);
    }
  }
}
