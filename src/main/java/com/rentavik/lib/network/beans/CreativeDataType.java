/*
 * Maps each creative format to the int the server sends. Only OfferWall, code 4, is listed.
 */
package com.rentavik.lib.network.beans;

/**
 * Creative formats the ad server names by number in ResponseData's format.
 */
public enum CreativeDataType {
	OfferWall(4);

	private final int code;

	CreativeDataType(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
