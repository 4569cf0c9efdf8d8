/*
 * Exercises the static social-library entry points imported from FacebookAndroidGLSocialLib
 * against a local HTTP server, which Facebook.GRAPH_BASE_URL points at. It reads back the engine
 * callbacks that EngineStandIn records in order. start launches GameActivity and then runs
 * SetAppId and Init, so any stored session must be written before it. The session lives in the
 * facebook-session preferences as access_token plus an expires_in time in epoch ms. Requests
 * answer on background threads, so tests wait for a count of recorded callbacks before asserting.
 */
package com.solsatra.android.ANMP.GloftGTFM;

import static com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook.FacebookAndroidGLSocialLib.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook.Facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.EngineStandIn;
import stubs.StandInServer;
import testing.Await;

/** The social library as the launcher starts it and the engine calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialLibTest {
	/**
	 * Callback names as EngineStandIn records them; LOAD ends in a space because the loaded data
	 * follows it in the same entry.
	 */
	private static final String DID = "nativeOnFBDialogDidComplete", DID_NOT = "nativeOnFBDialogDidNotComplete",
			FAIL = "nativeOnFBFailWithError", LOAD = "nativeOnFBDataLoad ";
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer();
		Facebook.GRAPH_BASE_URL = server.url("/");
		// calls is static and would otherwise carry entries over from earlier tests.
		EngineStandIn.calls.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Launches the game as Android would, then plays the engine's SetAppId and Init. */
	private static void start() {
		Robolectric.buildActivity(GameActivity.class).setup();
		SetAppId("app7");
		Init();
	}

	private static SharedPreferences session() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
	}

	/** Stores a session that expires at the given time (epoch ms), then starts. */
	private static void startWithSession(long expires) {
		// commit writes synchronously, so Init already sees the stored session.
		session().edit().putString("access_token", "tok0").putLong("expires_in", expires).commit();
		start();
	}

	private static void awaitCalls(int n) {
		Await.until(() -> EngineStandIn.calls.size() >= n);
	}

	private StandInServer.Hit hit(String path) {
		// Returns the first request to path in the order the server recorded them, and fails the
		// test if there is none.
		for (StandInServer.Hit hit : server.hits) if (hit.path.equals(path)) return hit;
		throw new AssertionError("no request to " + path);
	}

	@Test
	public void loginSignsInThroughTheDialogAndTheSavedSessionSkipsIt() {
		server.answer("/dialog/oauth", "access_token=tok1&expires_in=3600");
		start();
		assertFalse(IsLoggedIn());
		// An expires_in of 3600 s must become a time 3,600,000 ms after login, so it is checked
		// between before plus that and now plus that.
		long before = System.currentTimeMillis();
		Login();
		awaitCalls(2);
		assertEquals(Arrays.asList("nativeInit", DID), EngineStandIn.calls);
		assertTrue(hit("/dialog/oauth").body.contains("client_id=app7"));
		assertEquals("tok1", session().getString("access_token", null));
		long expires = session().getLong("expires_in", 0);
		assertTrue(expires >= before + 3600000 && expires <= System.currentTimeMillis() + 3600000);

		EngineStandIn.calls.clear();
		// The second start finds the saved token, so Login is expected to report completion at
		// once, with no second oauth request.
		start();
		assertTrue(IsLoggedIn());
		Login();
		assertEquals(Arrays.asList("nativeInit", DID), EngineStandIn.calls);
		assertEquals(1, server.count("/dialog/oauth"));
	}

	@Test
	public void initKeepsAnUnexpiredSessionAndClearsAnExpiredOne() {
		startWithSession(System.currentTimeMillis() + 86400000);
		assertTrue(IsLoggedIn());
		startWithSession(System.currentTimeMillis() - 3600000);
		assertFalse(IsLoggedIn());
		assertTrue(session().getAll().isEmpty());
	}

	@Test
	public void failingAuthorizeReportsDidNotComplete() {
		start();
		// No oauth answer is registered yet, and this first Login is expected to report
		// DidNotComplete already.
		Login();
		awaitCalls(2);
		server.answer("/dialog/oauth", "error=access_denied");
		Login_facade();
		assertEquals(1, server.count("/dialog/oauth")); // not yet: the main thread runs it
		awaitCalls(3);
		assertEquals(Arrays.asList("nativeInit", DID_NOT, DID_NOT), EngineStandIn.calls);
		assertFalse(IsLoggedIn());
		assertTrue(session().getAll().isEmpty());
	}

	@Test
	public void logoutClearsTheStoredSession() {
		server.answer("/logout", "true");
		// An expiry of Long.MAX_VALUE keeps the session valid for the whole test.
		startWithSession(Long.MAX_VALUE);
		Logout();
		Await.until(() -> server.count("/logout") == 1);
		assertFalse(IsLoggedIn());
		assertTrue(session().getAll().isEmpty());
		// The logout body carries the token that was current before logout cleared it.
		assertEquals("access_token=tok0", hit("/logout").body);
	}

	@Test
	public void readsHandTheirAnswerToTheEngine() {
		server.answer("/me", "{\"id\":\"7\"}");
		server.answer("/me/friends", "{\"data\":[]}");
		server.answer("/", "{\"8\":{\"name\":\"Bo\"}}");
		server.answer("/method/fql.query", "[{\"uid\":8}]");
		startWithSession(Long.MAX_VALUE);
		GetMyInfo();
		GetFriends();
		GetPicture();
		GetUserData("8,9");
		GetFriendsInGame();
		awaitCalls(6);
		assertTrue(EngineStandIn.calls.containsAll(Arrays.asList(LOAD + "{\"data\":[]}",
				LOAD + "{\"8\":{\"name\":\"Bo\"}}", LOAD + "[{\"uid\":8}]")));
		// GetMyInfo and GetPicture both read "me", the picture through its fields parameter
		assertEquals(2, Collections.frequency(EngineStandIn.calls, LOAD + "{\"id\":\"7\"}"));
		List<String> me = new ArrayList<>();
		for (StandInServer.Hit hit : server.hits) if (hit.path.equals("/me")) me.add(hit.query);
		assertTrue(me.toString(), me.contains("access_token=tok0") && me.contains("access_token=tok0&fields=picture"));
		// The comma in the id list is expected URL-encoded as %2C.
		assertTrue(hit("/").query.contains("ids=8%2C9"));
		assertTrue(hit("/method/fql.query").query.contains("query=SELECT+uid+FROM+user"));
	}

	@Test
	public void readErrorsReachFailWithError() throws Exception {
		// Four failures are expected in all: an error_code body, an empty friends body, the same
		// error for the picture and a closed port for GetUserData.
		server.answer("/me", "{\"error_code\":190,\"error\":\"expired\"}");
		server.answer("/me/friends", "");
		startWithSession(Long.MAX_VALUE);
		GetMyInfo();
		GetFriends();
		GetPicture();
		awaitCalls(4);
		// A server started and stopped at once leaves a URL with nothing listening, so the next
		// request fails with an I/O error.
		StandInServer closed = new StandInServer();
		Facebook.GRAPH_BASE_URL = closed.url("/");
		closed.stop();
		GetUserData("8");
		awaitCalls(5);
		assertEquals(4, Collections.frequency(EngineStandIn.calls, FAIL));
	}

	@Test
	public void postsSendTheirParameters() {
		server.answer("/dialog/feed", "post_id=1");
		server.answer("/dialog/apprequests", "request=2");
		startWithSession(Long.MAX_VALUE);
		PostToWall_facade("hi", "http://l", "Lap", "http://p", "best");
		InviteFriends("5,6", "join");
		PostToFriendsWall("5", "yo", "http://l", "Lap", "http://p", "best");
		// Three requests are expected: the wall dialog, the app-requests dialog and a POST to
		// /5/feed.
		Await.until(() -> server.hits.size() == 3);
		String wall = hit("/dialog/feed").body;
		// caption is checked only by its start, by followed by a form-encoded space.
		for (String p : new String[] {"app_id=app7", "message=hi", "link=http%3A%2F%2Fl", "name=Lap", "description=best", "caption=by+"})
			assertTrue(wall, wall.contains(p));
		assertTrue(hit("/dialog/apprequests").body.contains("to=5%2C6"));
		StandInServer.Hit friend = hit("/5/feed");
		// The friend-wall post is expected to carry the token in its query and the message in its
		// body.
		assertEquals("POST access_token=tok0", friend.method + " " + friend.query);
		assertTrue(friend.body.contains("message=yo"));
	}
}
