/*
 * Sends tracking GETs that callers do not wait on, and offers a connectivity check. init stores
 * the context that isOnline queries. makeTrackEventRequest and makeTrackClickRequest each wrap get
 * in a SingleHostRequest and execute it. The click variant also posts the answer to a Handler on
 * the main looper, so its handler runs on the UI thread. get returns the body for any status below
 * 400, and null for an error status or an IOException.
 */
package com.rentavik.lib.network.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Sends the library's tracking requests in the background.
 */
public final class RequestManager {

	private static final String TAG = "RequestManager";
	private static final LoggerExt LOG = LoggerExt.getInstance();

	private static volatile Context sContext;

	private RequestManager() { }

	/**
	 * Keeps the application context that isOnline() asks; the adaptors call it.
	 */
	public static void init(final Context context) {
		// Stores the application context, so holding it in a static field does not keep an
		// activity alive.
		sContext = context.getApplicationContext();
	}

	/**
	 * @return whether the device has a connected network (true before init)
	 */
	public static boolean isOnline() {
		final Context context = sContext;
		if (context == null) {
			// Before init there is nothing to query, so it answers true rather than failing.
			return true;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Sends a GET to the tracking url in the background.
	 */
	public static void makeTrackEventRequest(final String url, final String eventName) {
		new SingleHostRequest(url, eventName) {
			@Override
			protected String performInBackground() {
				return get(getUrl(), eventName);
			}
		}.execute();
	}

	/**
	 * Sends a GET to the click-tracking url in the background and hands its answer (null when it
	 * failed or there is no url) to the handler on the main thread.
	 */
	public static void makeTrackClickRequest(final String url, final ITrackClickResponseHandler handler) {
		// Without a url, no request is made and the handler is called at once on the caller's
		// thread, not posted.
		if (url == null) {
			LOG.logWarning(TAG, "No click-tracking url");
			handler.onResponse(null);
			return;
		}
		new SingleHostRequest(url, TAG) {
			@Override
			protected String performInBackground() {
				final String answer = get(getUrl(), "Click tracking");
				// The answer is posted, not passed directly, so the handler runs on the main
				// thread even though this method runs in the background. The same answer is also
				// returned to SingleHostRequest.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						handler.onResponse(answer);
					}
				});
				return answer;
			}
		}.execute();
	}

	/**
	 * @return the answer's body, or null when the request failed
	 */
	static String get(final String url, final String eventName) {
		try {
			final HttpResponse response = Utils.getClient().execute(new HttpGet(url));
			final int status = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			// A response without an entity counts as an empty body.
			final String body = entity == null ? "" : EntityUtils.toString(entity);
			LOG.logDebug(TAG, "{0}: {1} answered {2}", eventName, url, status);
			// A success or redirect status, such as 200 or 302, returns the body. A 404 or 500
			// returns null, just as a network failure does.
			return status < 400 ? body : null;
		} catch (IOException e) {
			LOG.logError(TAG, "{0}: {1} failed: {2}", eventName, url, e.getMessage());
			return null;
		}
	}
}
