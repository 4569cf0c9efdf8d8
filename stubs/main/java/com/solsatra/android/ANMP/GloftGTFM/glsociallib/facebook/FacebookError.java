/*
 * Stands in for the social network's SDK and its sign-in service: an error the service reported.
 */
package com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
