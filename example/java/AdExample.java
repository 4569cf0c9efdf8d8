/*
 * The ad library's example, run in Robolectric (the device's stand-in) against the StandInServer
 * (the ad servers' stand-in): the factory builds a script ad and a video ad from a params map
 * with a response bean, each is taken through its actions, and a listener prints what it hears.
 * Under Robolectric a WebView loads nothing and a VideoView plays nothing: the example calls
 * their clients and listeners as the page and the player would.
 * Run: mvn -B -q test -Dtest=AdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.rentavik.lib.component.ILayoutParamsProvider;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikAdaptorFactory;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikFullscreenActivity;
import com.rentavik.lib.component.networkcomponent.rentavik.VideoCache;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.network.beans.ResponseBean.ResponseData;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StandInServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class AdExample {

	final IRentavikAdaptorListener listener = new IRentavikAdaptorListener() {
		public void didLoad(String network, boolean interstitial) {
			System.out.println("  listener: didLoad(" + network + ", interstitial " + interstitial + ")");
		}

		public void failedToLoad(String network, boolean interstitial, String message) {
			System.out.println("  listener: failedToLoad(" + network + ", interstitial " + interstitial + ", " + message + ")");
		}

		public void adWasClicked(String network, boolean interstitial) {
			System.out.println("  listener: adWasClicked(" + network + ", interstitial " + interstitial + ")");
		}
	};
	/**
	 * Built on the application context, which every adaptor this factory creates receives as its
	 * context.
	 */
	final RentavikAdaptorFactory factory = new RentavikAdaptorFactory(RuntimeEnvironment.getApplication());

	/**
	 * Fills every key the factory reads: the pub id "example" ends up in each adaptor's log tag,
	 * and the layout params ask for full width and a height of 50 px.
	 */
	IRentavikAdaptor create(String adaptor, ResponseData data) {
		Map<String, Object> params = new HashMap<>();
		params.put(RentavikAdaptorFactory.ADAPTOR_KEY, adaptor);
		params.put(RentavikAdaptorFactory.PUB_ID_KEY, "example");
		params.put(RentavikAdaptorFactory.RESPONSE_BEAN_KEY, new ResponseBean().setData(data));
		params.put(RentavikAdaptorFactory.LISTENER_KEY, listener);
		params.put(RentavikAdaptorFactory.LAYOUT_PARAMS_PROVIDER_KEY,
				(ILayoutParamsProvider) () -> new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		return factory.createAdaptor(params);
	}

	/**
	 * Advances the main looper's clock by ms and runs whatever falls due in that span, such as
	 * tasks posted with a delay of up to that many milliseconds.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each start is reported once. A view
	 * intent with data prints its action and url; any other intent prints its short class name and
	 * extras.
	 */
	static void opened() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("  started: " + (intent == null ? "nothing" : intent.getData() != null ? intent.getAction() + " " + intent.getData()
				: intent.getComponent().getShortClassName() + " " + intent.getExtras()));
	}

	@Test
	public void run() throws Exception {
		StandInServer server = new StandInServer();
		// Each path the ads request gets an answer, and the video path returns status 200 with a
		// 64 KiB body. The link's target, /landing, gets no answer.
		server.answer("/click", "ok");
		server.answer("/ad.mp4", 200, new byte[64 * 1024]);
		server.answer("/middle", "ok");
		server.answer("/end", "ok");
		// release and stop run in finally, so the server stops even when a step throws.
		factory.initialize();
		try {
			scriptBanner(server);
			videoInterstitial(server);
		} finally {
			factory.release();
			server.stop();
		}
	}

	void scriptBanner(StandInServer server) {
		System.out.println("== script ad (banner)");
		IRentavikAdaptor ad = create(RentavikAdaptorFactory.SCRIPT_ADAPTOR, new ResponseData()
				.setScript("<a href='" + server.url("/landing") + "'>Play now</a>").setClickTrackingUrl(server.url("/click")));
		System.out.println("  type: " + ad.getAdType() + ", network: " + ad.getNetworkName());
		// The banner is a WebView. Idling 100 ms lets anything posted on the main looper run
		// before the view's loaded data is read.
		WebView view = (WebView) ad.getNewAd();
		idle(100);
		System.out.println("  banner view loads: " + shadowOf(view).getLastLoadDataWithBaseURL().data);
		WebViewClient page = shadowOf(view).getWebViewClient();
		// Called by hand with a null url, as the page would call it when it finishes loading.
		page.onPageFinished(view, null);
		System.out.println("  the user follows the link");
		page.shouldOverrideUrlLoading(view, server.url("/landing"));
		// Sends the click-tracking GET in the background. Its answer reaches the handler on the
		// main thread.
		ad.trackClick();
		// peekNextStartedActivity leaves the intent in place, so opened() below still finds it.
		Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		System.out.println("  click-tracking requests: " + server.count("/click"));
		opened();
		ad.reloadAd();
		ad.destroy();
		System.out.println("  destroyed");
	}

	void videoInterstitial(StandInServer server) {
		System.out.println("== video ad (interstitial)");
		// the device's SD card: in, with room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		String url = server.url("/ad.mp4");
		IRentavikAdaptor ad = create(RentavikAdaptorFactory.VIDEO_ADAPTOR, new ResponseData().setVideoUrl(url)
				.setMiddleUrls(server.url("/middle")).setEndUrls(server.url("/end")).setShowCloseAfter(2000));
		System.out.println("  type: " + ad.getAdType() + ", network: " + ad.getNetworkName());
		String precache = IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getActionName();
		// The first answer is printed before the cache holds the url and the second one after, so
		// the two can differ.
		System.out.println("  prepareForAction(" + precache + "): " + ad.prepareForAction(precache));
		// Waits until VideoCache reports a non-null entry for the video url.
		Await.until(() -> VideoCache.hasFileInCache(url) != null);
		System.out.println("  cached: " + VideoCache.hasFileInCache(url));
		System.out.println("  prepareForAction(" + precache + "): " + ad.prepareForAction(precache));
		ad.precacheInterstitialAd();
		ad.showPrecachedInterstitialAd();
		// The intent is peeked, not taken, so it can still start the player below before opened()
		// consumes it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		opened();
		// setup() drives the activity through create and resume, so onCreate reads the intent's
		// extras and builds the player's view.
		Activity player = Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup().get();
		// The VideoView is found by position: the content view's first child, then that view's
		// first child. A change to the player's layout moves it.
		VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		System.out.println("  the player prepares the video");
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		// Idles for 2000 ms, the same value given as showCloseAfter, before checking what is
		// visible.
		idle(2000);
		// The output labels the player's views with ids 1, 2 and 3 as the toolbar, "Visit site"
		// and the skip button.
		View toolbar = player.findViewById(1);
		System.out.println("  toolbar " + (toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", skip button " + (player.findViewById(3).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("  the user taps \"Visit site\"");
		player.findViewById(2).performClick();
		System.out.println("  the video plays to its end");
		// The completion is handed to the listener directly, with no MediaPlayer.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Waits until the server has counted at least one /end request.
		Await.until(() -> server.count("/end") > 0);
		System.out.println("  end-tracking requests: " + server.count("/end") + ", player closing: " + player.isFinishing());
		ad.destroy();
		System.out.println("  destroyed");
	}
}
