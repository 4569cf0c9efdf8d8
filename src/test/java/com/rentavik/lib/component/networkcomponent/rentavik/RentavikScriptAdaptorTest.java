/*
 * Robolectric tests of the script (HTML) ad adaptor. create builds each ad through
 * RentavikAdaptorFactory, and its events are observed through the heard list that HeardListener
 * fills. The adaptor posts its page loads and timers to the main looper, so the tests advance that
 * looper by hand with idle and drive the WebView callbacks directly through the shadow's clients.
 * Interstitials open RentavikFullscreenActivity, which show builds from the started intent; the
 * static ScriptFullscreen.sIsShowing flag that the tests share is reset in tearDown.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.VideoView;

import com.rentavik.lib.component.ILayoutParamsProvider;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.network.beans.CreativeDataType;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.network.beans.ResponseBean.ResponseData;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;
import testing.HeardListener;
import testing.Await;

/**
 * PostShadow replaces the WebView shadow for every WebView in these tests, so that posts are
 * recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RentavikScriptAdaptorTest.PostShadow.class)
public class RentavikScriptAdaptorTest {

	/** Keeps what WebView.postUrl was given, which Robolectric drops. */
	@Implements(WebView.class)
	public static class PostShadow extends ShadowWebView {
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			posted = url + " " + new String(data);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final HeardListener listener = new HeardListener();
	final List<String> heard = listener.heard;
	StandInServer server;

	@After
	public void tearDown() {
		if (server != null) server.stop();
		// Reset even when a test failed while a fullscreen ad was open; the flag is static and
		// would otherwise stop later tests from showing one.
		ScriptFullscreen.sIsShowing = false;
	}

	/**
	 * beanFlag goes to the ResponseBean's own interstitial flag, which is separate from
	 * ResponseData.setIsInterstitial; null leaves it unset. The layout provider asks for 320 by
	 * 50, yet the banner test expects the view's height to be WRAP_CONTENT.
	 */
	IRentavikAdaptor create(ResponseData data, Integer beanFlag) {
		Map<String, Object> params = new HashMap<>();
		params.put(RentavikAdaptorFactory.ADAPTOR_KEY, RentavikAdaptorFactory.SCRIPT_ADAPTOR);
		params.put(RentavikAdaptorFactory.RESPONSE_BEAN_KEY, new ResponseBean().setIsInterstitial(beanFlag).setData(data));
		params.put(RentavikAdaptorFactory.LISTENER_KEY, listener);
		params.put(RentavikAdaptorFactory.LAYOUT_PARAMS_PROVIDER_KEY, (ILayoutParamsProvider) () -> new ViewGroup.LayoutParams(320, 50));
		return new RentavikAdaptorFactory(app).createAdaptor(params);
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs every task that is due by
		// then, so delayed loads and timeouts can be stepped through exactly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String loaded(WebView view) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
		// Null while loadDataWithBaseURL has not yet been called on the view.
		return data == null ? null : data.data;
	}

	@Test
	public void bannerLoadsTheWrappedScriptAndReportsLoadAndTheFirstClick() {
		IRentavikAdaptor ad = create(new ResponseData().setScript("<b>ad</b>"), null);
		assertEquals(IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE, ad.getAdType());
		WebView view = (WebView) ad.getNewAd();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().height);
		// Nothing is loaded synchronously: the page load is posted and only runs once idle(100)
		// advances the looper.
		assertNull(loaded(view));
		idle(100);
		// The script is wrapped in an html document with a style block in the head and the script
		// as the body.
		assertTrue(loaded(view).startsWith("<html><head><style>") && loaded(view).endsWith("<body><b>ad</b></body></html>"));
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Navigation is always intercepted, but a click before the page has finished is neither
		// reported nor remembered.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/before"));
		client.onPageFinished(view, null);
		// Only the first click after the load is reported and its url kept. The second one is
		// intercepted silently, so heard ends with a single clicked entry and url stays /a.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/a"));
		assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/b"));
		assertEquals(List.of("didLoad false", "clicked false"), heard);
		assertEquals("http://127.0.0.1/a", ((RentavikScriptAdaptor) ad).url);
	}

	@Test
	public void bannerRules() {
		// A script that already starts with an uppercase <HTML> is loaded as is, without the
		// wrapper; a bean flag of 0 still gives a banner.
		WebView page = (WebView) create(new ResponseData().setScript("<HTML>x</HTML>"), 0).getNewAd();
		// With a url and post data, the page is posted to the url with that data instead of the
		// script being loaded.
		WebView post = (WebView) create(new ResponseData().setUrl("http://127.0.0.1/page").setScript("<b>s</b>").setDataToPost("a=1&b=2"), null).getNewAd();
		IRentavikAdaptor reloaded = create(new ResponseData().setScript("r"), null);
		WebView reloadView = (WebView) reloaded.getNewAd();
		IRentavikAdaptor destroyed = create(new ResponseData().setScript("d"), null);
		WebView destroyedView = (WebView) destroyed.getNewAd();
		// Destroyed before idle runs the posted load, so this view never gets content.
		destroyed.destroy();
		idle(100);
		assertEquals("<HTML>x</HTML>", loaded(page));
		assertEquals("http://127.0.0.1/page a=1&b=2", ((PostShadow) org.robolectric.shadow.api.Shadow.extract(post)).posted);
		assertNull(loaded(destroyedView));
		// Overwrites the view's content so that the check below proves reloadAd loads the wrapped
		// script again.
		reloadView.loadDataWithBaseURL(null, "other", "text/html", null, null);
		reloaded.reloadAd();
		assertTrue(loaded(reloadView).contains("<body>r</body>"));
		try {
			// With neither a script nor a url, the factory throws rather than building an ad.
			create(new ResponseData(), null);
			fail("a script ad with neither script nor url was built");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void trackClickSendsTheTrackingRequestThenOpensTheClickedUrl() throws Exception {
		server = new StandInServer();
		server.answer("/click", "ok");
		IRentavikAdaptor ad = create(new ResponseData().setScript("s").setClickTrackingUrl(server.url("/click")), null);
		WebView view = (WebView) ad.getNewAd();
		shadowOf(view).getWebViewClient().onPageFinished(view, null);
		// Records the landing url as the first click after the load; this is the url that
		// trackClick later opens.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url("/landing"));
		ad.trackClick();
		// The tracking request runs off the main thread, so the test polls until the view intent
		// appears, then checks that the server got exactly one tracking request.
		Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(1, server.count("/click"));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(server.url("/landing"), open.getDataString());
	}

	/**
	 * Takes the next started intent, checks that it targets the fullscreen activity and runs it
	 * through setup (create, start, resume). The controller goes into out[0] so the test can
	 * destroy the activity later.
	 */
	Activity show(ActivityController<RentavikFullscreenActivity>[] out) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(RentavikFullscreenActivity.class.getName(), intent.getComponent().getClassName());
		out[0] = Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup();
		return out[0].get();
	}

	static WebView webView(Activity activity) {
		// The WebView is the first child of the first view set as content.
		return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void interstitialShowsItsScriptFullscreenOnceAtATime() {
		IRentavikAdaptor ad = create(new ResponseData().setScript("<p>wall</p>").setIsInterstitial(1), null);
		assertEquals(IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE, ad.getAdType());
		// Interstitials have no inline view; instead the fullscreen activity is started on the
		// looper, seen after idle(100).
		assertNull(ad.getNewAd());
		idle(100);
		@SuppressWarnings("unchecked")
		ActivityController<RentavikFullscreenActivity>[] controller = new ActivityController[1];
		Activity activity = show(controller);
		WebView view = webView(activity);
		assertTrue(loaded(view).contains("<body><p>wall</p></body>"));
		shadowOf(view).getWebViewClient().onPageFinished(view, null);
		// The load is reported when the fullscreen page finishes, not when the activity starts.
		assertEquals(List.of("didLoad true"), heard);

		ad.showPrecachedInterstitialAd();
		create(new ResponseData().setScript("other").setIsInterstitial(1), null).showPrecachedInterstitialAd();
		// While one script ad is fullscreen, neither the same ad nor another one starts a second
		// activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		// The page's JavaScript bridge is registered under the name ScriptActivity; calling its
		// methods directly stands for script running on the page.
		ScriptFullscreen page = (ScriptFullscreen) shadowOf(view).getJavascriptInterface("ScriptActivity");
		page.evaluate("http://127.0.0.1/offer");
		// evaluate opens the given url in a new view activity.
		assertEquals("http://127.0.0.1/offer", shadowOf(app).getNextStartedActivity().getDataString());
		page.dispose();
		assertTrue(activity.isFinishing());
		controller[0].pause().stop().destroy();
		ad.showPrecachedInterstitialAd();
		// Once the activity has been disposed and destroyed, a new show goes through.
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void interstitialRules() {
		// The offer-wall format makes an interstitial even with both interstitial flags at 0. A
		// show time of 5 means the activity closes after 5 seconds, which is checked below between
		// 4900 and 5100 ms.
		IRentavikAdaptor wall = create(new ResponseData().setScript("w").setFormat(CreativeDataType.OfferWall.getCode()).setIsInterstitial(0).setInterstitialShowTime(5), 0);
		// A bean flag of 1 on its own makes an interstitial.
		IRentavikAdaptor byBean = create(new ResponseData().setScript("b"), 1);
		IRentavikAdaptor banner = create(new ResponseData().setScript("c"), null);
		assertEquals(IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE, wall.getAdType());
		byBean.precacheInterstitialAd();
		banner.precacheInterstitialAd();
		idle(100);
		// Precaching an interstitial reports a load; precaching a banner reports a failure
		// instead.
		assertEquals(List.of("didLoad true", "failed true"), heard);

		wall.showPrecachedInterstitialAd();
		@SuppressWarnings("unchecked")
		ActivityController<RentavikFullscreenActivity>[] controller = new ActivityController[1];
		Activity activity = show(controller);
		// 5 s of show time is 5000 ms: still open at 4900 and finishing by 5100.
		idle(4900);
		assertFalse(activity.isFinishing());
		idle(200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullscreenHtmlVideoSeeksOnlyBackAndBackKeyLeavesIt() {
		create(new ResponseData().setScript("v").setIsInterstitial(1), null).showPrecachedInterstitialAd();
		@SuppressWarnings("unchecked")
		ActivityController<RentavikFullscreenActivity>[] controller = new ActivityController[1];
		Activity activity = show(controller);
		WebView view = webView(activity);
		FrameLayout frame = new FrameLayout(activity);
		VideoView video = new VideoView(activity);
		frame.addView(video);
		video.requestFocus();
		// A custom view holding a focused VideoView, like the one a page's fullscreen HTML video
		// hands over. The WebView is hidden while it shows, and the callback records "hidden" when
		// it is dismissed.
		shadowOf(view).getWebChromeClient().onShowCustomView(frame, () -> heard.add("hidden"));
		assertEquals(View.GONE, view.getVisibility());

		List<Integer> seeks = new ArrayList<>();
		MediaPlayerControl player = (MediaPlayerControl) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MediaPlayerControl.class}, (proxy, method, args) -> {
					if (method.getName().equals("seekTo")) seeks.add((Integer) args[0]);
					return method.getReturnType() == boolean.class ? (Object) false : (Object) 30000;
				});
		// VideoView keeps its controller in this field; the adaptor's controller is a
		// NoForwardMediaController, which wraps the player it is given.
		NoForwardMediaController mediaController = ReflectionHelpers.getField(video, "mMediaController");
		mediaController.setMediaPlayer(player);
		MediaPlayerControl wrapped = ReflectionHelpers.getField(mediaController, "mPlayer");
		// The position is 30000, so a seek to 45000 would go forward and is dropped, while the
		// seek back to 10000 passes through.
		wrapped.seekTo(45000);
		wrapped.seekTo(10000);
		assertEquals(List.of(10000), seeks);
		assertFalse(wrapped.canSeekForward());

		// Back while the video shows is consumed: it hides the custom view and calls its callback,
		// without finishing the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(List.of("hidden"), heard);
		// With no video left, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// closed while a video shows: the next script ad's back key has no video to hide
		shadowOf(view).getWebChromeClient().onShowCustomView(new FrameLayout(activity), () -> heard.add("hidden again"));
		// Destroyed while the second custom view is still showing.
		controller[0].pause().stop().destroy();
		create(new ResponseData().setScript("w").setIsInterstitial(1), null).showPrecachedInterstitialAd();
		Activity next = show(controller);
		// The stale callback from the destroyed activity must not run: heard still holds only the
		// first "hidden".
		next.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, webView(next).getVisibility());
		assertEquals(List.of("hidden"), heard);
	}
}
