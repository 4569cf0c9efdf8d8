package com.rentavik.lib.component.networkcomponent.rentavik;

import java.lang.ref.WeakReference;

/**
 * This class described params for video player.
 */
final class VideoPlayerParams {
    String[] endUrls;
    String[] middleUrls;
    /**
     * Held weakly; get() may return null once the adaptor is collected.
     */
    WeakReference<RentavikVideoAdaptor> adaptor;
    
    boolean precached;

}
