package com.rentavik.lib.network.beans;

import com.rentavik.lib.network.beans.cookie.CookieManager;
import com.rentavik.lib.network.beans.cookie.ICookieRequest;

public class TrackRequest implements ICookieRequest {

	private TrackRequest$Request request;

	public TrackRequest() {
		this.request = new TrackRequest$Request(this);
	}
	
	/**
	 * Replaces the inner request's cookies with CookieManager's current valid set.
	 */
	@Override
	public final void updateCookies() {
		request.setCookies(CookieManager.getValidCookies());
	}

	public final TrackRequest$Request getRequest() {
		return request;
	}
}
