/*
 * Serves a single fixed timeout of 15000 ms through a static getter.
 */
package com.rentavik.lib.network;

/**
 * Network timeouts of the ad library.
 */
public final class TimeoutManager {

	private static final int CONNECT_TIMEOUT = 15000;

	private TimeoutManager() { }

	/**
	 * @return milliseconds allowed to connect, and to wait for data once connected
	 */
	public static int getConnectTimeout() {
		return CONNECT_TIMEOUT;
	}
}
