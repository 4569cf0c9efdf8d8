/*
 * Base class for the script and video adaptors. It keeps the context, reads the factory's params
 * map into fields, records destruction and sends click tracking. The factory constructs a subclass
 * and then calls processParams before handing it out, so until then every getter except getContext
 * returns null. trackClick sends the click-tracking url through RequestManager, together with a
 * handler that opens the click url once the request answers; a subclass can swap that handler by
 * overriding createTrackClickHandler. As an IActivityLauncherSource, a subclass can also launch
 * its fullscreen activity through ActivtyLauncher.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;

import com.rentavik.lib.component.ILayoutParamsProvider;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.network.beans.ResponseBean.ResponseData;
import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

/**
 * What both adaptors share: the context, the response, the listener and the layout-params
 * provider taken from the factory's map, the destroyed state and click tracking.
 */
abstract class AbstractRentavikAdaptor implements IRentavikAdaptor, IActivityLauncherSource
{
  static final LoggerExt LOG = LoggerExt.getInstance();

  /**
   * The class's simple name followed by the pub id, so RentavikScriptAdaptor with pub id "example"
   * gives "RentavikScriptAdaptorexample".
   */
  protected String tag;
  protected ResponseData responseData;

  private final Context context;
  private ResponseBean responseBean;
  private IRentavikAdaptorListener adaptorListener;
  private ILayoutParamsProvider layoutParamsProvider;
  /**
   * A write by destroy() is seen by reads of isDestroyed() on any thread.
   */
  private volatile boolean destroyed;

  AbstractRentavikAdaptor(final Context context, final String pubId)
  {
    this.context = context;
    tag = getClass().getSimpleName() + pubId;
    // Gives RequestManager the context that its isOnline check queries. Every adaptor repeats this
    // call, and each call just replaces the stored context.
    RequestManager.init(context);
  }

  /**
   * Reads the response bean (required), its data, the listener and the layout-params provider
   * under RentavikAdaptorFactory's keys.
   */
  protected void processParams(final Map paramsMap) {
    responseBean = (ResponseBean) paramsMap.get(RentavikAdaptorFactory.RESPONSE_BEAN_KEY);
    // Only the bean and its data are checked. The listener and the provider are not, so either may
    // be null and callers of their getters must allow for that.
    Utils.checkNotNull(responseBean, "Response bean is null");
    responseData = responseBean.getData();
    Utils.checkNotNull(responseData, "Response data is null");
    adaptorListener = (IRentavikAdaptorListener) paramsMap.get(RentavikAdaptorFactory.LISTENER_KEY);
    layoutParamsProvider = (ILayoutParamsProvider) paramsMap.get(RentavikAdaptorFactory.LAYOUT_PARAMS_PROVIDER_KEY);
  }

  /**
   * @return the handler that gets the click-tracking answer; it opens the data's click url
   */
  protected ITrackClickResponseHandler createTrackClickHandler() {
    return new RentavikTrackClickResponseHandler(context, responseData);
  }

  @Override
  public void trackClick() {
    // With a null click-tracking url, RequestManager makes no request and calls the handler at
    // once with null, so the click url still opens.
    RequestManager.makeTrackClickRequest(responseData.getClickTrackingUrl(), createTrackClickHandler());
  }

  @Override
  public void reloadAd() {
    // nothing to reload unless the adaptor says so
  }

  @Override
  public void destroy() {
    // Only sets the flag; nothing else is released here.
    destroyed = true;
  }

  final boolean isDestroyed() {
    return destroyed;
  }

  final Context getContext() {
    return context;
  }

  final ResponseBean getResponseBean() {
    return responseBean;
  }

  final ResponseData getResponseData() {
    return responseData;
  }

  final IRentavikAdaptorListener getAdaptorListener() {
    return adaptorListener;
  }

  final ILayoutParamsProvider getLayoutParamsProvider() {
    return layoutParamsProvider;
  }
}
