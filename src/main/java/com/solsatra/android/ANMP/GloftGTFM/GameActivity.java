/*
 * On creation, stores the context for GLUtils before building the social library, then forwards
 * every activity result to that library's static callback.
 */
package com.solsatra.android.ANMP.GloftGTFM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook.FacebookAndroidGLSocialLib;

/** The launcher: starts the social library for the native engine, which draws the game itself. */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the library is created, since GLUtils.Device reads the stored context
		// and would fail on null.
		GLUtils.SUtils.setContext(this);
		new FacebookAndroidGLSocialLib(this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded for every request code, not only for the requests the library started.
		FacebookAndroidGLSocialLib.AuthorizeSSOCallback(requestCode, resultCode, data);
	}
}
