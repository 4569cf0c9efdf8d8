/*
 * Stands in for the social network's SDK and its sign-in service: a dialog whose request failed.
 */
package com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook;

public class DialogError extends Exception {

	/**
	 * Unlike the Facebook SDK's DialogError, this one keeps no error code or failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
