/*
 * Sends the install-referrer broadcast and checks what IReferrerReceiver.getReferrer returns
 * afterwards. It should give the decoded referrer parameter of the sent URI, or an empty string
 * when the URI has none.
 */
package com.solsatra.android.ANMP.GloftGTFM.installer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IReferrerReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void broadcast(String referrer) {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Idling the main looper delivers the broadcast to the receiver before the test reads the
		// stored value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installBroadcastStoresTheReferrerAndABadOneStoresEmpty() {
		broadcast("market://details?id=x&referrer=utm_source%3Dads");
		assertEquals("utm_source=ads", IReferrerReceiver.getReferrer(context));

		broadcast("market://details?id=x");
		assertEquals("", IReferrerReceiver.getReferrer(context));
	}
}
