/*
 * Robolectric tests of the video ad adaptor against a local StandInServer. They cover precaching
 * into VideoCache on emulated external storage, the RentavikFullscreenActivity player and its
 * toolbar timers, and tracking of the middle and end urls. They also cover failure paths, cache
 * eviction and expiry, partial downloads, and the response to storage removal through
 * SdCardWatchingService. Downloads run on background threads, so precache polls
 * VideoCache.LOADING_FILES, while timers on the main looper are stepped with idle. setUp drops the
 * VideoCache singleton and tearDown destroys any open player and clears the static showing flag,
 * so no state carries from one test to the next.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.network.beans.ResponseBean.ResponseData;
import com.rentavik.lib.service.SdCardWatchingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;
import testing.HeardListener;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RentavikVideoAdaptorTest {

	/**
	 * Name of the precache action passed to prepareForAction.
	 */
	static final String PRECACHE = IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getActionName();
	static final long MB = 1024 * 1024;

	final Application app = RuntimeEnvironment.getApplication();
	final HeardListener listener = new HeardListener();
	final List<String> heard = listener.heard;
	/**
	 * 120000 random bytes, seeded with 1 in setUp so every run serves the same video.
	 */
	final byte[] video = new byte[120000];
	StandInServer server;
	String url;
	File dir;
	ActivityController<RentavikFullscreenActivity> controller;
	/**
	 * Shadow of the player VideoView, which show finds by id 4.
	 */
	ShadowVideoView player;

	@Before
	public void setUp() throws IOException {
		// a device with mounted storage and room on it; the cache singleton of an earlier test is dropped
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ReflectionHelpers.setStaticField(VideoCache.class, "sInstance", null);
		// Cache files live here; tests create files in it directly to set up the cache's state.
		dir = new File(Environment.getExternalStorageDirectory(), "acmeVideoCache");
		server = new StandInServer();
		new Random(1).nextBytes(video);
		server.answer("/v.mp4", 200, video);
		for (String path : new String[] {"/m1", "/m2", "/e1", "/e2"}) server.answer(path, "ok");
		url = server.url("/v.mp4");
	}

	@After
	public void tearDown() {
		// Closes any player still open, and clears the static showing flag that would otherwise
		// carry into the next test.
		if (controller != null) controller.pause().stop().destroy();
		server.stop();
		VideoFullscreen.sIsShowingVideoNow = false;
	}

	IRentavikAdaptor create(String videoUrl) {
		Map<String, Object> params = new HashMap<>();
		params.put(RentavikAdaptorFactory.ADAPTOR_KEY, RentavikAdaptorFactory.VIDEO_ADAPTOR);
		// Close is allowed after 3000 ms; two middle and two end tracking urls let the tests count
		// each request.
		params.put(RentavikAdaptorFactory.RESPONSE_BEAN_KEY, new ResponseBean().setData(new ResponseData().setVideoUrl(videoUrl)
				.setShowCloseAfter(3000).setMiddleUrls(server.url("/m1"), server.url("/m2")).setEndUrls(server.url("/e1"), server.url("/e2"))));
		params.put(RentavikAdaptorFactory.LISTENER_KEY, listener);
		return new RentavikAdaptorFactory(app).createAdaptor(params);
	}

	/** Asks the adaptor to precache its video and waits for the download to end. */
	IRentavikAdaptor precache(String videoUrl) {
		IRentavikAdaptor ad = create(videoUrl);
		// False because the video isn't cached yet; the call starts the download on another
		// thread.
		assertFalse(ad.prepareForAction(PRECACHE));
		// The url stays in LOADING_FILES while it downloads, so its removal marks the end of the
		// attempt, whether it succeeded or not.
		Await.until(() -> !VideoCache.LOADING_FILES.contains(videoUrl));
		return ad;
	}

	/** Opens the started player activity as Android would. */
	Activity show() {
		// The adaptor only starts the intent; Robolectric doesn't launch it, so the activity is
		// built from that intent here.
		controller = Robolectric.buildActivity(RentavikFullscreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Ids 1 to 4 are, as these tests use them, the toolbar, the visit-site button, the skip
		// button and the player view.
		player = shadowOf((VideoView) controller.get().findViewById(4));
		return controller.get();
	}

	void close() {
		controller.pause().stop().destroy();
		controller = null;
	}

	/** The platform's player has read the video's length and tells the view it is prepared. */
	void prepared() {
		// 30000 ms, so a seek to 15000 reaches the middle.
		player.setDuration(30000);
		player.getOnPreparedListener().onPrepared(null);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	File file(String name, long length, long modified) throws IOException {
		// Named the way the cache names files: the url's hashCode, with a leading _ for a download
		// in progress.
		File file = new File(dir, name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength makes a sparse file of that size without writing 20 MB of data.
			out.setLength(length);
		}
		file.setLastModified(modified);
		return file;
	}

	/** What a one-request server does once it has sent its bytes, before it closes the connection. */
	interface Then {
		void run(Socket client, String url) throws Exception;
	}

	/** A one-request server on 127.0.0.1 that announces length bytes, sends only sent of them, then runs then. */
	static String shortServer(long length, int sent, Then then) throws IOException {
		// Port 0 picks a free port; the backlog is 1 because only one request is served.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The length in the path gives each server a distinct url, and so a distinct cache file
		// name.
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/v" + length;
		new Thread(() -> {
			try (ServerSocket s = socket; Socket client = s.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Reads and discards the request headers up to the blank line that ends them.
				while (!in.readLine().isEmpty()) { }
				client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
				// Zero bytes; sending fewer than length makes the download come up short when the
				// socket closes.
				client.getOutputStream().write(new byte[sent]);
				// Runs before try-with-resources closes the sockets, so then can still watch or
				// reset the connection.
				then.run(client, url);
			} catch (Exception ignored) {
			}
		}).start();
		return url;
	}

	static String shortServer(long length, int sent) throws IOException {
		return shortServer(length, sent, (client, url) -> { });
	}

	@Test
	public void precacheDownloadsTheVideoIntoTheCache() throws IOException {
		IRentavikAdaptor ad = precache(url);
		// The cached file's path, or null when the url has no usable cache entry.
		String path = VideoCache.hasFileInCache(url);
		assertArrayEquals(video, Files.readAllBytes(Paths.get(path)));
		assertTrue(ad.prepareForAction(PRECACHE));
		ad.precacheInterstitialAd();
		assertEquals(List.of("didLoad true"), heard);
		// A single request: the second prepareForAction and precacheInterstitialAd both use the
		// cached file.
		assertEquals(1, server.count("/v.mp4"));
		try {
			// An empty video url is refused at construction.
			create("");
			fail("a video ad without a video url was built");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void showOpensThePlayerOnTheCachedPathOrTheUrlOneAtATime() {
		precache(url);
		IRentavikAdaptor ad = create(url), other = create(server.url("/other.mp4"));
		// For a video ad, getNewAd starts the player activity.
		ad.getNewAd();
		show();
		// A cached url plays from the file path; the uncached one further down plays straight from
		// its url.
		assertEquals(VideoCache.hasFileInCache(url), player.getVideoPath());
		other.getNewAd();
		ad.showPrecachedInterstitialAd();
		// While a player is open, neither a second ad nor a repeat show starts another one.
		assertNull(shadowOf(app).getNextStartedActivity());
		close();
		// Once the first player is destroyed, the other ad can show.
		other.getNewAd();
		show();
		assertEquals(server.url("/other.mp4"), player.getVideoPath());
	}

	@Test
	public void playerReportsLoadThenTracksTheMiddleOnceAndTheEnd() {
		IRentavikAdaptor ad = precache(url);
		assertTrue(ad.prepareForAction(PRECACHE));
		ad.showPrecachedInterstitialAd();
		Activity activity = show();
		prepared();
		assertEquals(List.of("didLoad true"), heard);
		((VideoView) activity.findViewById(4)).seekTo(15000);
		// The seek to 15000 of 30000 ms passes the middle, which fires both middle urls off the
		// main thread.
		Await.until(() -> server.count("/m1") + server.count("/m2") == 2);
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		Await.until(() -> server.count("/e1") + server.count("/e2") == 2);
		// Still one request each after completion: the middle urls are sent only once per showing.
		assertEquals(1, server.count("/m1"));
		assertEquals(1, server.count("/m2"));
	}

	@Test
	public void turningTheDeviceKeepsThePlayingAdAndItsPlayer() {
		create(url).getNewAd();
		Activity activity = show();
		View view = activity.findViewById(4);
		prepared();
		// Switches to landscape. configurationChange recreates an activity that doesn't handle the
		// change itself, and the assertSame checks show this one is kept.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(activity, controller.get());
		assertSame(view, activity.findViewById(4));
		create(url).getNewAd();
		// The ad playing across the rotation still counts as showing, so no second player starts.
		assertNull(shadowOf(app).getNextStartedActivity());
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		Await.until(() -> server.count("/e1") + server.count("/e2") == 2);
	}

	@Test
	public void toolbarVisitSiteSkipAndBack() {
		create(url).getNewAd();
		Activity activity = show();
		View toolbar = activity.findViewById(1), visit = activity.findViewById(2), skip = activity.findViewById(3);
		prepared();
		// Hidden at first and shown 1000 ms after prepare; skip stays gone until showCloseAfter
		// (3000 ms) has passed.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		idle(1000);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertEquals(View.GONE, skip.getVisibility());
		// A visit tap while the toolbar shows. Across both visit taps, heard ends with a single
		// clicked entry.
		visit.performClick();
		idle(2000);
		// 1000 + 2000 = 3000 ms, so the skip button appears.
		assertEquals(View.VISIBLE, skip.getVisibility());
		idle(3100);
		// The toolbar hides again about 5 s after the tap, by 6100 ms.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		// With the toolbar hidden, a tap only shows it again.
		visit.performClick();
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		idle(5100);
		// Skip and back behave alike while the toolbar is hidden: each reveals it without closing
		// the player.
		skip.performClick();
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		idle(5100);
		activity.onBackPressed();
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertFalse(activity.isFinishing());
		// With the toolbar showing, skip closes the player.
		skip.performClick();
		assertTrue(activity.isFinishing());
		assertEquals(List.of("didLoad true", "clicked true"), heard);
	}

	@Test
	public void errorAndLoadTimeoutClosePlayer() {
		IRentavikAdaptor ad = create(url);
		ad.getNewAd();
		Activity activity = show();
		// The error is handled (true), the player closes and one failure is reported.
		assertTrue(player.getOnErrorListener().onError(null, 1, 0));
		assertTrue(activity.isFinishing());
		assertEquals(List.of("failed true"), heard);
		close();
		ad.getNewAd();
		activity = show();
		// A player that is never prepared closes on its own after about 10 s: still open at 9900
		// ms, finishing by 10100.
		idle(9900);
		assertFalse(activity.isFinishing());
		idle(200);
		assertTrue(activity.isFinishing());
		prepared();
		// A prepare after the timeout reports nothing and sends no end urls; the timeout itself
		// reported no failure either.
		assertEquals(List.of("failed true"), heard);
		assertEquals(0, server.count("/e1"));
	}

	@Test
	public void cacheRules() throws IOException {
		create(url);
		long now = System.currentTimeMillis();
		// Older than TIME_TO_LIVE by a second, so a lookup ignores it and deletes it.
		File stale = file(String.valueOf(url.hashCode()), 10, now - VideoCache.TIME_TO_LIVE - 1000);
		assertNull(VideoCache.hasFileInCache(url));
		assertFalse(stale.exists());

		// 60 MB of old files: a partial _1 (the oldest), then 2, then the newer 3.
		File loading = file("_1", 20 * MB, now - 3000000), oldest = file("2", 20 * MB, now - 2000000), newer = file("3", 20 * MB, now - 1000000);
		precache(url);
		assertNotNull(VideoCache.hasFileInCache(url));
		// Making room for the new video evicts the oldest finished file, 2; the partial file is
		// kept although it is older.
		assertTrue(loading.exists() && newer.exists());
		assertFalse(oldest.exists());

		// big announces 51 MB and sends nothing; cut announces 1000 bytes and sends 500.
		String big = shortServer(51 * MB, 0), cut = shortServer(1000, 500);
		precache(big);
		precache(cut);
		assertNull(VideoCache.hasFileInCache(big));
		assertNull(VideoCache.hasFileInCache(cut));
		// Neither ends up cached: the refused 51 MB download evicted nothing, and the cut one
		// leaves no partial file behind.
		assertTrue(newer.exists());
		assertFalse(new File(dir, "_" + cut.hashCode()).exists());

		// a finished download closes its connection; one cut by a network error leaves no partial file
		Set<String> closed = ConcurrentHashMap.newKeySet();
		// whole sends everything, then waits up to 5 s for the client to close; read returning -1
		// means it did.
		String whole = shortServer(1000, 1000, (client, u) -> {
			client.setSoTimeout(5000);
			if (client.getInputStream().read() == -1) closed.add(u);
		});
		// reset sends part of the data, waits up to 5 s (250 × 20 ms) for the partial file to
		// appear, then closes with SO_LINGER 0 so the client gets a reset rather than a clean end.
		String reset = shortServer(100000, 60000, (client, u) -> {
			File part = new File(dir, "_" + u.hashCode());
			for (int i = 0; i < 250 && !part.exists(); i++) Thread.sleep(20);
			client.setSoLinger(true, 0);
		});
		precache(whole);
		assertNotNull(VideoCache.hasFileInCache(whole));
		Await.until(() -> closed.contains(whole));
		precache(reset);
		// A reset in the middle of a download leaves no partial file.
		assertFalse(new File(dir, "_" + reset.hashCode()).exists());

		// offline, nothing is fetched and the url does not stay loading
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String offline = server.url("/offline.mp4");
		precache(offline);
		assertEquals(0, server.count("/offline.mp4"));
	}

	@Test
	public void removedStorageDisablesTheCacheUntilMounted() throws IOException {
		create(url);
		// Creating the adaptor started the watching service; building and creating it here
		// registers its receiver.
		Robolectric.buildService(SdCardWatchingService.class, shadowOf(app).getNextStartedService()).create();
		file(String.valueOf(url.hashCode()), 10, System.currentTimeMillis());
		// A chunk file with a modification time of 0.
		File chunk = file("x" + ResourceLoader.CHUNK_EXT, 10, 0);
		Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, storage));
		// Broadcasts are delivered on the main looper, so idle(0) runs the receiver.
		idle(0);
		// After removal the cache reports nothing, even for a fresh file, and deletes nothing.
		assertNull(VideoCache.hasFileInCache(url));
		assertTrue(chunk.exists());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
		idle(0);
		// Mounting turns the cache back on and clears the chunk files.
		assertNotNull(VideoCache.hasFileInCache(url));
		assertFalse(chunk.exists());
	}
}
