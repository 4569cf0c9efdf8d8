/*
 * Stands in for the store's billing service, which is not here. It answers every purchase request
 * unpaid; only a test's own call to setPaid(true) makes it answer paid. Like the service, it
 * answers later, on the main thread.
 */
package billing;

import android.os.Handler;
import android.os.Looper;

public final class BillingService {

	/** Receives the answer to one purchase request. */
	public interface Listener {
		void onAnswer(boolean paid);
	}

	private static boolean paid = false;

	public static void setPaid(boolean value) {
		paid = value;
	}

	/** Requests the purchase the page's link names; the answer reaches listener on the main thread. */
	public static void request(String link, final Listener listener) {
		final boolean answer = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAnswer(answer);
			}
		});
	}
}
