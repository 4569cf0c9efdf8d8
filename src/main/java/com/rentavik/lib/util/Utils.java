/*
 * Stateless static helpers for the ad code: request-body encoding, argument checks, creative-type
 * lookup, storage state, HTTP client creation, stream closing, display scale and the bundled
 * toolbar images. The three image getters all go through loadImage.
 */
package com.rentavik.lib.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.rentavik.lib.network.TimeoutManager;
import com.rentavik.lib.network.beans.CreativeDataType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helpers shared by the ad component.
 */
public final class Utils {

	private static final LoggerExt LOG = LoggerExt.getInstance();

	private Utils() { }

	/**
	 * The bytes of a "key=value&..." string as a WebView posts them.
	 */
	public static byte[] getParamsBytes(final String params) {
		// Always UTF-8, whatever the platform default is: "a=1&b=2" becomes 7 bytes, and each
		// non-ASCII character takes two or more.
		return params.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @throws IllegalArgumentException with the message when the value is null
	 */
	public static void checkNotNull(final Object value, final String message) {
		if (value == null) {
			// Throws IllegalArgumentException, not NullPointerException, so callers catching bad
			// input must expect this type.
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * @return the creative type whose code is given, null for an unknown code
	 */
	public static CreativeDataType getDataTypeByCode(final int code) {
		// Linear scan in declaration order; if two types share a code, the first one declared
		// wins.
		for (CreativeDataType type : CreativeDataType.values()) {
			if (type.getCode() == code) {
				return type;
			}
		}
		return null;
	}

	public static boolean canWriteToSDCard() {
		// Read-only mounted storage (MEDIA_MOUNTED_READ_ONLY) and every other state give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A new HttpClient whose connect and read timeouts are TimeoutManager's.
	 */
	public static HttpClient getClient() {
		// Builds a new client with fresh parameters on every call; nothing is pooled or shared
		// between callers.
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TimeoutManager.getConnectTimeout());
		HttpConnectionParams.setSoTimeout(params, TimeoutManager.getConnectTimeout());
		return new DefaultHttpClient(params);
	}

	public static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				// A failure to close is logged as a warning and swallowed, so this can run in
				// finally blocks without replacing the exception already under way. A null stream
				// is ignored.
				stream.close();
			} catch (IOException e) {
				LOG.logWarning("Utils", "Could not close stream: {0}", e.getMessage());
			}
		}
	}

	/**
	 * @return the display density (1 for mdpi, 1.5 for hdpi...)
	 */
	public static float getScale(final Context context) {
		// Multiply dp by this to get pixels: 50 dp at a density of 1.5 is 75 px.
		return context.getResources().getDisplayMetrics().density;
	}

	public static Drawable getSkipImage(final Context context) {
		return loadImage(context, "skip.png");
	}

	public static Drawable getVisitSiteImage(final Context context) {
		return loadImage(context, "visit_site.png");
	}

	public static Drawable getToolbarImage(final Context context) {
		return loadImage(context, "toolbar.png");
	}

	/**
	 * Decodes a PNG shipped as a resource beside this class.
	 */
	private static BitmapDrawable loadImage(final Context context, final String name) {
		// A relative name resolves against this class's package, so skip.png is looked up as
		// com/rentavik/lib/util/skip.png on the classpath.
		final InputStream in = Utils.class.getResourceAsStream(name);
		try {
			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
		} finally {
			// In finally so the stream is closed even when decoding throws.
			closeStream(in);
		}
	}
}
