/*
 * Stands in for the social network's SDK and its sign-in service: the session (token and expiry
 * in ms), graph requests as HTTP to GRAPH_BASE_URL, and dialogs that post their parameters to the
 * same server instead of showing a page. Runs and tests point GRAPH_BASE_URL at the stand-in
 * server on 127.0.0.1.
 */
package com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Facebook {

	/** Base URL of the graph server, ending in "/"; dialogs are under "dialog/" there. */
	public static String GRAPH_BASE_URL = null;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** A token that has not expired. */
	public boolean isSessionValid() {
		// An expiry of 0 counts as expired here, while the Facebook SDK treats 0 as never
		// expiring; so a sign-in answer without expires_in ends in onFacebookError.
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	/**
	 * Signs in through the "oauth" dialog. There is no single sign-on here, so activityCode is
	 * not used. The answer's access_token and expires_in (seconds) become the session.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", appId);
		params.putString("scope", TextUtils.join(",", permissions));
		dialog(activity, "oauth", params, new DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				String expiresIn = values.getString("expires_in");
				setAccessToken(values.getString("access_token"));
				setAccessExpires(expiresIn == null ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
				if (isSessionValid()) {
					listener.onComplete(values);
				} else {
					listener.onFacebookError(new FacebookError("no valid access token"));
				}
			}

			@Override
			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e);
			}

			@Override
			public void onError(DialogError e) {
				listener.onError(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	/** Without single sign-on no activity result belongs to a sign-in, so there is nothing to finish. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Posts params to the dialog named by action on a background thread and reports its
	 * key=value&... answer on the main thread: an "error" key as a FacebookError, a failed
	 * request as a DialogError.
	 */
	public void dialog(Context context, final String action, final Bundle params, final DialogListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					final Bundle values = new Bundle();
					for (String pair : openUrl(GRAPH_BASE_URL + "dialog/" + action, "POST", params).split("&")) {
						int split = pair.indexOf('=');
						if (split > 0) values.putString(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
					}
					main.post(() -> {
						if (values.containsKey("error")) listener.onFacebookError(new FacebookError(values.getString("error")));
						else listener.onComplete(values);
					});
				} catch (final IOException e) {
					main.post(() -> listener.onError(new DialogError(e.toString())));
				}
			}
		}.start();
	}

	/** Ends the session, then tells the sign-in service (POST "logout" with the old token). */
	public void logout(Context context) throws MalformedURLException, IOException {
		Bundle params = new Bundle();
		params.putString("access_token", accessToken);
		setAccessToken(null);
		setAccessExpires(0);
		openUrl(GRAPH_BASE_URL + "logout", "POST", params);
	}

	/** A graph request; a null path calls the method that the "method" parameter names. */
	String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		// Unlike the Facebook SDK, this adds neither format=json nor the session's access_token to
		// params; only what the caller put there is sent.
		String path = graphPath != null ? graphPath : "method/" + params.getString("method");
		return openUrl(GRAPH_BASE_URL + path, httpMethod, params);
	}

	/** HTTP GET (params in the query) or POST (params as a form body); returns the answer's body. */
	static String openUrl(String url, String method, Bundle params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			String value = params.getString(key);
			if (value == null) continue;
			if (query.length() > 0) query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		if (method.equals("GET")) url += "?" + query;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (!method.equals("GET")) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(query.toString().getBytes("UTF-8"));
			}
		}
		// An HTTP error status makes getInputStream throw, so the caller gets an exception; the
		// Facebook SDK's openUrl instead returns the body of the error stream.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
