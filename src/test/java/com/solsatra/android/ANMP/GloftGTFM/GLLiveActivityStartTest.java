/*
 * Launches GLLiveActivity under Robolectric against a local HTTP server that answers the settings
 * URL, with a fixed ANDROID_ID. It then checks three things: the loading dialog, the query the
 * portal URL is built from, and that the requested orientation follows the settings answer or
 * falls back to landscape. K_LINK_CONFIG is static and is pointed at the server before each
 * launch, so the activity fetches from there.
 */
package com.solsatra.android.ANMP.GloftGTFM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class GLLiveActivityStartTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer();
		GLLiveActivity.K_LINK_CONFIG = server.url("/settings.php");
		// This id is expected in the portal URL as udid=dev42.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private GLLiveActivity launch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GLLiveActivity.class)
				.putExtra("gginame", "GGI7").putExtra("trophies", "cup one");
		// setup() runs create, start and resume, so the portal load has already been requested
		// when get() returns.
		return Robolectric.buildActivity(GLLiveActivity.class, intent).setup().get();
	}

	@Test
	public void startShowsLoadingLoadsPortalAndTakesSettingsOrientation() {
		server.answer("/settings.php", "Orientation:\nPortrait: YES\nLandscape: NO\n");
		GLLiveActivity activity = launch();

		assertEquals("Loading...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		String url = shadowOf(GLLiveActivity.mWebView).getLastLoadedUrl();
		assertTrue(url, url.contains("udid=dev42&lg=EN&"));
		assertTrue(url, url.contains("GGI=GGI7&height=" + activity.getWindowManager().getDefaultDisplay().getHeight()
				+ "&width=" + GLLiveActivity.SCR_W + "&"));
		// The space in the trophies extra is expected form-encoded as a plus.
		assertTrue(url, url.endsWith("&trophies=cup+one"));
		// The orientation is applied only after the settings fetch answers on another thread, so
		// Await keeps draining the main looper until it appears.
		Await.until(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		assertEquals(1, server.count("/settings.php"));
	}

	@Test
	public void settingsWithoutAnswerFallBackToLandscape() {
		GLLiveActivity activity = launch();
		// No answer is registered for /settings.php here, and the test expects the landscape
		// fallback.
		Await.until(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
