/*
 * Passes external-storage changes to process-wide listeners while the service runs. onCreate
 * registers a receiver for the mount and removal actions and onDestroy unregisters it. Each
 * broadcast becomes one boolean, which is handed to every registered listener. Listeners live in a
 * static set, so they can be added before the service starts and stay registered across service
 * restarts; startWatching is what brings the service up.
 */
package com.rentavik.lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.rentavik.lib.util.LoggerExt;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches external storage while it runs and tells its listeners when storage is mounted
 * (available) or removed, unmounted or ejected (not available).
 */
public class SdCardWatchingService extends Service {

	/**
	 * Hears external storage come and go.
	 */
	public interface IWatcherNotificator {
		void onSdCardAvailabilityChanged(boolean isAvailable);
	}

	private static final String TAG = "SdCardWatchingService";
	private static final LoggerExt LOG = LoggerExt.getInstance();
	/**
	 * Copy-on-write: a listener added during dispatch doesn't disturb the loop, and adding the
	 * same listener twice keeps one entry, so it is called once per broadcast.
	 */
	private static final Set<IWatcherNotificator> LISTENERS = new CopyOnWriteArraySet<IWatcherNotificator>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only ACTION_MEDIA_MOUNTED counts as available; every other filtered action,
			// ACTION_MEDIA_EJECT included, yields false.
			final boolean available = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
			LOG.logInfo(TAG, "External storage {0}: available {1}", intent.getAction(), available);
			for (IWatcherNotificator listener : LISTENERS) {
				listener.onSdCardAvailabilityChanged(available);
			}
		}
	};

	/**
	 * Starts the service (once: a running one is left as it is).
	 */
	public static void startWatching(final Context context) {
		// Calling this on a service that is already running does not repeat onCreate, so the
		// receiver is registered only once.
		context.startService(new Intent(context, SdCardWatchingService.class));
	}

	public static void addNotificationListener(final IWatcherNotificator listener) {
		LISTENERS.add(listener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry the storage path as a file: URI, and a filter without a data
		// scheme only matches intents that have no data, so without this line none of these
		// broadcasts would arrive.
		filter.addDataScheme("file");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Start-only service: binding returns no interface.
		return null;
	}
}
