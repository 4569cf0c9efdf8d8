/*
 * Drives GLLiveActivity through its WebViewClient, its JavaScript bridge, its dialogs and key
 * events. A local server answers the settings and check-login URLs, and billing answers unpaid
 * unless a test says otherwise. Each test launches a fresh activity, or a GameActivity. The
 * helpers send a link to shouldOverrideUrlLoading, call a bridge method by reflection, click a
 * button on the newest dialog and drain the main looper. They also read the last URL the WebView
 * loaded, which is where the activity's answers to the page show up as javascript: URLs.
 */
package com.solsatra.android.ANMP.GloftGTFM;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import billing.BillingService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
public class GLLiveActivityTest {
	private StandInServer server;
	private GLLiveActivity activity;
	private WebView web;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer();
		GLLiveActivity.K_LINK_CONFIG = server.url("/settings.php");
		// UDID and LANG are filled in by the activity; the welcome test expects them replaced as
		// identifier=dev42&lg=EN.
		GLLiveActivity.K_LINK_CHECKLOGIN = server.url("/check.php?identifier=UDID&lg=LANG");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
		// The paid flag is static, so it is reset before every test.
		BillingService.setPaid(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void launch() {
		activity = Robolectric.buildActivity(GLLiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GLLiveActivity.class).putExtra("gginame", "GGI7")).setup().get();
		// mWebView is static and each launch replaces it, so web and client must be read again
		// after every launch.
		web = GLLiveActivity.mWebView;
		client = shadowOf(web).getWebViewClient();
	}

	private void go(String url) {
		// Only links the activity takes over itself may be passed here, otherwise the assertion
		// fails.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
	}

	/** Calls a public method of the bridge registered as GLIVE, as the page's script would. */
	private void js(String name, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("GLIVE");
		// The first public method with that name is invoked, so overloads are not told apart and
		// args must fit its parameters or invoke throws.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.invoke(bridge, args);
				return;
			}
		}
		fail("no public " + name);
	}

	private Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private String message(Dialog dialog) {
		// ProgressDialog extends AlertDialog, so it has to be tested first to read its message
		// through the right shadow.
		return dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage().toString()
				: shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private void click(int button) {
		((AlertDialog) latest()).getButton(button).performClick();
		// Button handlers may post work to the main thread; idling runs it before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return activity.getString(id);
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void linksOpenViewersOrLoadInThePage() {
		launch();
		// Each pair is a link from the page and the data the started VIEW intent should carry: the
		// link: prefix is dropped, and a vnd.youtube id becomes a web watch URL when no app takes
		// it.
		String[][] views = {{"link:http://news.example/a", "http://news.example/a"}, {"market://details?id=g", "market://details?id=g"},
				{"http://wapshop.portal.example/s", "http://wapshop.portal.example/s"}, {"vnd.youtube:abc", "http://www.youtube.com/watch?v=abc"}};
		for (String[] view : views) {
			go(view[0]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(view[1], intent.getDataString());
		}
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.player";
		player.activityInfo.name = "com.player.Play";
		// Once an app resolves the vnd.youtube intent, the link is expected to go to it unchanged.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc")), player);
		go("vnd.youtube:abc");
		assertEquals("vnd.youtube:abc", shadowOf(activity).getNextStartedActivity().getDataString());

		// An http link outside the listed hosts is loaded in the WebView itself and starts no
		// activity.
		go("http://127.0.0.1:1/news.html");
		assertEquals("http://127.0.0.1:1/news.html", loaded());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void playLaunchesInstalledGameElseOffersInstallOfThePlayGameId() {
		launch();
		ResolveInfo game = new ResolveInfo();
		game.activityInfo = new ActivityInfo();
		game.activityInfo.packageName = "com.game";
		game.activityInfo.name = "com.game.Main";
		// Registering a launcher activity for com.game makes that package count as installed.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.game"), game);
		// Anything after the question mark is expected to be ignored when finding the package.
		go("play:com.game?from=portal");
		assertEquals("com.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		go("play:com.game");
		assertEquals("com.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// For a missing game, no dialog appears until a loaded resource has carried a PLAY gameid.
		// After that the install prompt appears, and its positive button calls jumpToGame in the
		// page with that id, 77.
		int dialogs = ShadowDialog.getShownDialogs().size();
		go("play:com.missing?from=portal");
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		client.onLoadResource(web, "http://short.portal.example/r?ctg=PLAY&gameid=77&x=1");
		go("play:com.missing?from=portal");
		assertEquals(text(R.string.GLIVE_TXT_INSTALL_GAME_1), message(latest()));
		click(BUTTON_POSITIVE);
		assertEquals("javascript:jumpToGame(\"77\")", loaded());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bridgeSetsTheUserAndShowsPopups() throws Exception {
		launch();
		// These bridge methods are named as getters but take the page's user name and id and keep
		// them.
		js("getUserName", "Ann");
		js("getUserId", "u7");
		assertEquals("Ann", GLLiveActivity.getUserName());
		assertEquals("u7", GLLiveActivity.getUserId_2());

		RelativeLayout layout = GLLiveActivity.mView;
		// The popup is expected as a new RelativeLayout appended after the existing children, with
		// the message text as its first child.
		int children = layout.getChildCount();
		js("showPopup", "Trophy won", false);
		assertEquals("Trophy won", ((TextView) ((RelativeLayout) layout.getChildAt(children)).getChildAt(0)).getText().toString());
	}

	@Test
	public void keyboardBarFitsTheFieldAndSendsTheEscapedText() throws Exception {
		launch();
		GLLiveActivity.SoftKeyboard bar = activity.softKeyboard;
		// The text holds a quote, a backslash and a trailing newline; the expected callback
		// escapes the quote and the backslash and drops the newline.
		js("showKeyboard", "a\"b\\c\n", "password", "Password");
		Await.until(() -> bar.container.getVisibility() == View.VISIBLE);
		assertSame(GLLiveActivity.mView, bar.container.getParent());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, bar.editText.getInputType());
		assertEquals("Password", bar.editText.getHint().toString());
		bar.doneButton.performClick();
		// Done is expected to detach the bar from mView and then send the text to the page.
		assertNull(bar.container.getParent());
		assertEquals("javascript:UpdateKeyboardInput(\"a\\\"b\\\\c\", \"password\")", loaded());

		// A null text with the username field gives a filter-variation input, and the IME done
		// action sends just as the Done button does.
		js("showKeyboard", null, "username", "");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER, bar.editText.getInputType());
		bar.editText.setText("bob");
		bar.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("javascript:UpdateKeyboardInput(\"bob\", \"username\")", loaded());

		// Any other field kind, here email, is expected to give plain text input.
		js("showKeyboard", "", "email", "");
		assertEquals(InputType.TYPE_CLASS_TEXT, bar.editText.getInputType());
		Await.until(() -> bar.container.getVisibility() == View.VISIBLE);
	}

	@Test
	public void gameWelcomePopupShowsTheCheckLoginMessageAndNothingForZero() throws Exception {
		Field context = GLUtils.SUtils.class.getDeclaredField("sContext");
		context.setAccessible(true);
		context.set(null, null); // a new process: the portal has not been opened
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		RelativeLayout layout = new RelativeLayout(game);
		game.setContentView(layout);
		server.answer("/check.php", "0");
		GLLiveActivity.popupWelcomeUser(game, layout);
		// A check-login answer of 0 must add no view; the sleep and the idle give a late view time
		// to appear before the count is checked.
		Await.until(() -> server.count("/check.php") == 1);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, layout.getChildCount());

		// The answer is the message followed by __Icon: and an icon URL; the popup is expected to
		// hold the downloaded icon first and the message second.
		server.answer("/check.php", "Welcome back, Ann__Icon: " + server.url("/icon.png"));
		GLLiveActivity.popupWelcomeUser(game, layout);
		Await.until(() -> layout.getChildCount() == 1);
		RelativeLayout popup = (RelativeLayout) layout.getChildAt(0);
		assertTrue(popup.getChildAt(0) instanceof ImageView);
		assertEquals("Welcome back, Ann", ((TextView) popup.getChildAt(1)).getText().toString());
		assertEquals(1, server.count("/icon.png"));
		// Both check-login requests must carry the device id and language in place of UDID and
		// LANG.
		for (StandInServer.Hit hit : server.hits) {
			if (hit.path.equals("/check.php")) assertEquals("identifier=dev42&lg=EN", hit.query);
		}
	}

	@Test
	public void backAndExitLinkAskToGoBackToTheGame() {
		launch();
		// The back key and an exit: link are expected to ask the same question; negative dismisses
		// it and keeps the activity, positive finishes it.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(text(R.string.GLIVE_TXT_B2G_CONFIRM_1), message(latest()));
		click(BUTTON_NEGATIVE);
		assertFalse(latest().isShowing());
		assertFalse(activity.isFinishing());
		go("exit:");
		assertEquals(text(R.string.GLIVE_TXT_B2G_CONFIRM_1), message(latest()));
		click(BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadErrorOffersRetryWhichReloadsThePortalOrExit() {
		launch();
		Dialog loading = latest();
		// Finishing the portal page is expected to dismiss the loading dialog, show the WebView
		// and ask the page for its user id through the bridge.
		client.onPageFinished(web, "https://livewebapp.portal.example/glive3d/");
		assertFalse(loading.isShowing());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("javascript:window.GLIVE.getUserId(sUserId)", loaded());

		// An error reported before the page finishes turns that finish into the network-error
		// dialog and hides the WebView. Retry then reloads the portal URL with the device query
		// and fetches settings a second time.
		client.onReceivedError(web, -2, "no host", "https://livewebapp.portal.example/glive3d/");
		client.onPageFinished(web, "https://livewebapp.portal.example/glive3d/");
		assertEquals(text(R.string.GLIVE_TXT_NET_ERROR_1), message(latest()));
		assertEquals(View.INVISIBLE, web.getVisibility());
		click(BUTTON_POSITIVE);
		assertTrue(loaded(), loaded().startsWith("https://livewebapp.portal.example/glive3d/?udid=dev42&lg=EN&"));
		Await.until(() -> server.count("/settings.php") == 2);

		// The failing URL need not be the portal's for the error dialog to appear; its negative
		// button finishes the activity.
		client.onReceivedError(web, -2, "no host", "x");
		client.onPageFinished(web, "x");
		click(BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void purchaseAnswersUnpaidUnlessSetPaidInTheUsersLanguage() {
		RuntimeEnvironment.setQualifiers("es");
		launch();
		// The processing dialog shows at once, and purchasing stays true until the billing answer
		// is posted to the main looper; idling delivers it.
		go("buy:");
		Dialog processing = latest();
		assertEquals(text(R.string.GLIVE_TXT_PROCESSING_5), message(processing));
		assertTrue(activity.purchasing);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(processing.isShowing());
		assertFalse(activity.purchasing);
		assertEquals(text(R.string.GLIVE_TXT_BUY_FAIL_5), message(latest()));
		assertEquals(text(R.string.GLIVE_TXT_OK_5), ((AlertDialog) latest()).getButton(BUTTON_POSITIVE).getText().toString());

		// BillingService reads the flag when the request is made, so it must be set before the
		// buy: link.
		BillingService.setPaid(true);
		go("buy:");
		// Every purchase is expected to open a new processing dialog.
		assertNotSame(processing, latest());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.GLIVE_TXT_BUY_OK_5), message(latest()));
	}

	@Test
	public void devicesGetTheirLanguagesTextsAndPortalCodeAndAnUnlistedLanguageEnglish() {
		// Each launch under new qualifiers should show that language's loading text; ja and zh
		// send JP and CN, and nl is expected to fall back to the _1 text.
		RuntimeEnvironment.setQualifiers("fr");
		launch();
		assertEquals(text(R.string.GLIVE_TXT_LOADING_2), message(latest()));
		RuntimeEnvironment.setQualifiers("ja");
		launch();
		assertEquals(text(R.string.GLIVE_TXT_LOADING_6), message(latest()));
		assertTrue(loaded(), loaded().contains("&lg=JP&"));
		RuntimeEnvironment.setQualifiers("zh");
		launch();
		assertEquals(text(R.string.GLIVE_TXT_LOADING_8), message(latest()));
		assertTrue(loaded(), loaded().contains("&lg=CN&"));
		RuntimeEnvironment.setQualifiers("nl");
		launch();
		assertEquals(text(R.string.GLIVE_TXT_LOADING_1), message(latest()));
	}
}
