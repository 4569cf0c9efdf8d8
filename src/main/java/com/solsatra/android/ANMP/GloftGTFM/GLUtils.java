/*
 * Keeps the application context in a static field so device queries can reach a content resolver
 * without one being passed in. setContext must run before getDeviceId.
 */
package com.solsatra.android.ANMP.GloftGTFM;

import android.content.Context;
import android.provider.Settings;

public class GLUtils {

	public static class SUtils {
		private static Context sContext;

		public static void setContext(Context context) {
			// Stores the application context rather than the activity, so the static field doesn't
			// keep an activity alive.
			sContext = context.getApplicationContext();
		}
	}

	public static class Device {
		/** The device's ANDROID_ID; "" when it has none, since the portal URL is built with it. */
		public static String getDeviceId() {
			String id = Settings.Secure.getString(SUtils.sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		}
	}
}
