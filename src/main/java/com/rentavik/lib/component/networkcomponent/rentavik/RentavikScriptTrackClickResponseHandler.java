/*
 * A click response handler that always returns the URL passed at construction as its click URL,
 * logging under its own tag.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;

import com.rentavik.lib.network.beans.ResponseBean.ResponseData;

public class RentavikScriptTrackClickResponseHandler extends
    RentavikTrackClickResponseHandler
{
  private String url;
  
  public RentavikScriptTrackClickResponseHandler(
      final Context context, final ResponseData data, final String url)
  {
    super(context, data);
    logTag = "RentavikScriptTrackClickRequestHandler";
    this.url = url;
  }
  
  @Override
  protected final String getClickUrl() {
    return url;
  }
}
