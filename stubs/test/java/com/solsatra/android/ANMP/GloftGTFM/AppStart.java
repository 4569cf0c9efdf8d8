/*
 * The app's start in its host: Robolectric stands in for the device. It launches the app's
 * screens as Android would, against the StandInServer, and prints what each screen shows. For the
 * launcher, GameActivity, it plays the native engine's calls to the social library and prints
 * what the engine stand-in (stubs.EngineStandIn) received.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.solsatra.android.ANMP.GloftGTFM;

import static com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook.FacebookAndroidGLSocialLib.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook.Facebook;

import stubs.EngineStandIn;
import stubs.StandInServer;
import testing.Await;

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
		game(server);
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

	/** Launches the launcher and plays the engine's calls against the graph stand-in. */
	static void game(StandInServer server) {
		server.answer("/graph/dialog/oauth", "access_token=T0K3N&expires_in=3600");
		server.answer("/graph/me", "{\"id\":\"100\",\"name\":\"Racer\"}");
		server.answer("/graph/me/friends", "{\"data\":[{\"id\":\"200\",\"name\":\"Rival\"}]}");
		server.answer("/graph/method/fql.query", "[{\"uid\":200}]");
		server.answer("/graph/dialog/feed", "post_id=100_1");
		server.answer("/graph/logout", "true");
		Facebook.GRAPH_BASE_URL = server.url("/graph/");
		EngineStandIn.calls.clear();
		Robolectric.buildActivity(GameActivity.class).setup();
		System.out.println("== GameActivity: the engine's calls to the social library");
		System.out.println("  (started) -> " + EngineStandIn.calls);
		SetAppId("1234");
		Init();
		System.out.println("  SetAppId(\"1234\"), Init() -> IsLoggedIn " + IsLoggedIn());
		engine("Login()", () -> Login());
		engine("GetMyInfo()", () -> GetMyInfo());
		engine("GetFriends()", () -> GetFriends());
		engine("GetFriendsInGame()", () -> GetFriendsInGame());
		server.answer("/graph/me", "{\"picture\":\"http://example.com/racer.png\",\"id\":\"100\"}");
		engine("GetPicture()", () -> GetPicture());
		PostToWall_facade("New best lap!", "http://example.com/lap", "GTFM", "http://example.com/car.png", "1:23.456");
		Await.until(() -> server.count("/graph/dialog/feed") == 1);
		System.out.println("  PostToWall_facade(..) -> feed dialog posted " + server.hits.get(server.hits.size() - 1).body);
		Logout();
		Await.until(() -> server.count("/graph/logout") == 1);
		System.out.println("  Logout() -> IsLoggedIn " + IsLoggedIn());
	}

	private static void engine(String call, Runnable run) {
		int seen = EngineStandIn.calls.size();
		run.run();
		Await.until(() -> EngineStandIn.calls.size() > seen);
		System.out.println("  " + call + " -> " + EngineStandIn.calls.subList(seen, EngineStandIn.calls.size()));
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
