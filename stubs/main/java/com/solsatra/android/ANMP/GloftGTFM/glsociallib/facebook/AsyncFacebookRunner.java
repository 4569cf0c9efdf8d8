/*
 * Stands in for the social network's SDK and its sign-in service: runs a Facebook graph request
 * on a background thread and hands its outcome to the listener there: the answer's body, or a
 * 404, a malformed URL or another I/O failure to its own callback.
 */
package com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener, Object state) {
		request(graphPath, parameters, "GET", listener, state);
	}

	/** state is not used: the listeners here take none. */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener, Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(facebook.request(graphPath, parameters, httpMethod));
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException();
				} catch (MalformedURLException e) {
					listener.onMalformedURLException();
				} catch (IOException e) {
					listener.onIOException();
				}
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onIOException();

		void onFileNotFoundException();

		void onMalformedURLException();

		void onFacebookError(FacebookError e);
	}
}
