/*
 * Turns a params map into a ready adaptor. It picks the script or the video adaptor by the map's
 * adaptor name, builds it with the factory's context and the pub id, and then lets it read the
 * rest of the map. initialize and release keep no state, so any number of adaptors can be created
 * between them.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.networkcomponent.IAdaptorFactory;

import java.util.Map;

/**
 * The component's entry: builds the script or the video adaptor that the params map names and
 * hands it the map.
 * <p>
 * The map holds: ADAPTOR_KEY (SCRIPT_ADAPTOR or VIDEO_ADAPTOR), RESPONSE_BEAN_KEY (a ResponseBean
 * with its data), LISTENER_KEY (an IRentavikAdaptorListener), LAYOUT_PARAMS_PROVIDER_KEY (an
 * ILayoutParamsProvider, for banners) and optionally PUB_ID_KEY (a String naming the placement in
 * logs).
 */
public final class RentavikAdaptorFactory implements IAdaptorFactory
{
  public static final String ADAPTOR_KEY = "adaptor";
  public static final String PUB_ID_KEY = "pubId";
  public static final String RESPONSE_BEAN_KEY = "responseBean";
  public static final String LISTENER_KEY = "listener";
  public static final String LAYOUT_PARAMS_PROVIDER_KEY = "layoutParamsProvider";

  /**
   * The accepted ADAPTOR_KEY values are the adaptors' NETWORK_NAME constants.
   */
  public static final String SCRIPT_ADAPTOR = RentavikScriptAdaptor.NETWORK_NAME;
  public static final String VIDEO_ADAPTOR = RentavikVideoAdaptor.NETWORK_NAME;

  private final Context context;

  /**
   * @param context the context the adaptors show their ads from
   */
  public RentavikAdaptorFactory(final Context context)
  {
    this.context = context;
  }

  @Override
  public void initialize() {
    // the adaptors need nothing set up ahead
  }

  @Override
  public void release() {
    // nothing held
  }

  /**
   * @throws IllegalArgumentException for an unknown adaptor or params it refuses
   */
  @Override
  public IRentavikAdaptor createAdaptor(final Map paramsMap) {
    final Object name = paramsMap.get(ADAPTOR_KEY);
    // A missing pub id becomes empty. Any other value goes through toString, so the Integer 7
    // gives "7".
    final String pubId = paramsMap.get(PUB_ID_KEY) == null ? "" : paramsMap.get(PUB_ID_KEY).toString();
    final AbstractRentavikAdaptor adaptor;
    // equals is called on the constant, so a missing or non-String name falls through to the
    // exception instead of throwing NullPointerException.
    if (SCRIPT_ADAPTOR.equals(name)) {
      adaptor = new RentavikScriptAdaptor(context, pubId);
    } else if (VIDEO_ADAPTOR.equals(name)) {
      adaptor = new RentavikVideoAdaptor(context, pubId);
    } else {
      throw new IllegalArgumentException("Unknown adaptor " + name);
    }
    // Runs after construction, so an adaptor's constructor cannot rely on anything in the map.
    adaptor.processParams(paramsMap);
    return adaptor;
  }
}
