/*
 * The app's start in its host: Robolectric stands in for the device. It launches the app's
 * screens as Android would, against the StandInServer, and prints what each screen shows.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.solsatra.android.ANMP.GloftGTFM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer();
		server.answer("/settings.php", "Orientation:\nPortrait: NO\nLandscape: YES\n");
		GLLiveActivity.K_LINK_CONFIG = server.url("/settings.php");
		GLLiveActivity.K_LINK_CHECKLOGIN = server.url("/ckecklogin.php?identifier=UDID&lg=LANG");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GLLiveActivity.class)
				.putExtra("gginame", "GTFM").putExtra("trophies", "first_race");
		Activity portal = Robolectric.buildActivity(GLLiveActivity.class, intent).setup().get();
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		show("GLLiveActivity", portal);
		server.stop();
	}

	static void show(String name, Activity activity) {
		System.out.println("== " + name + " (requested orientation " + activity.getRequestedOrientation() + ")");
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof ProgressDialog && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() == View.GONE) return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
				: view instanceof WebView ? " loading " + shadowOf((WebView) view).getLastLoadedUrl() : "";
		if (!(view instanceof ViewGroup) || view instanceof WebView || view.getBackground() != null) {
			System.out.println(indent + view.getClass().getSimpleName() + text
					+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
