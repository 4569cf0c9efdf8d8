/*
 * Keeps one view's configuration in memory and mirrors it to a SharedPreferences file named after
 * the view id, with the last server response stored separately through ResponseSaver. Setters
 * update the field, stage the value on a shared editor and mark the state dirty; nothing reaches
 * disk until saveIfDirty() or clear() commits. load() reads everything back and should run before
 * the getters are relied on.
 */
package com.rentavik.lib.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

/**
 * @see com.rentavik.lib.persistance.IRentavikState
 */
final class RentavikStatePrefsImpl implements IRentavikState {

	private static final LoggerExt LOG = LoggerExt.getInstance();
	private static final String TAG = "Preferences";
	//Preferences keys
	private static final String PUB_KEY = "pub_key";
	private static final String ZONE_KEY = "zone_key";
	private static final String REFRESH_INTERVAL_KEY = "refresh_interval_key";
	private static final String SS_REFRESH_INTERVAL_KEY = "ss_refresh_interval_key";
	private static final String PAUSED_KEY = "paused_key";

	private final String viewId;
	private final SharedPreferences prefs;
	/**
	 * One editor is held for the object's lifetime, so edits staged by several setters accumulate
	 * and are written together by the next commit.
	 */
	private final SharedPreferences.Editor editor;
	private ResponseSaver responseSaver;

	private String publisherKey;
	private String zoneId;
	private int refreshInterval;
	private int ssRefreshInterval;
	private ResponseBean lastResponse;
	private boolean paused;
	/**
	 * True while in-memory changes have not been committed successfully; a failed commit leaves it
	 * set so the next saveIfDirty() tries again.
	 */
	private boolean dirty;

	RentavikStatePrefsImpl(final String id, final Context context) {
		this.viewId = id;
		this.prefs = context.getApplicationContext().getSharedPreferences(id, Context.MODE_PRIVATE);
		this.editor = prefs.edit();
		this.responseSaver = new ResponseSaver(context, id);
	}

	private boolean isConfigured() {
		return publisherKey != null && zoneId != null;
	}

	private void commitChanges() {
		// commit() writes synchronously and returns false on failure, in which case dirty stays
		// true; the response is saved either way.
		dirty = !editor.commit();
		if (dirty) {
			LOG.logWarning(TAG, "Failed to save state of ''{0}'' Rentavik view", viewId);
		}
		responseSaver.saveResponse(lastResponse);
	}

	@Override
	public final String getPublisherKey() {
		return publisherKey;
	}

	@Override
	public final void setRefreshInterval(final int interval) {
		this.refreshInterval = interval;
		this.dirty = true;
		editor.putInt(REFRESH_INTERVAL_KEY, interval);
	}

	@Override
	public final void setLastResponse(final ResponseBean response) {
		// The response is not staged on the editor; it is written only by ResponseSaver during
		// commitChanges().
		this.lastResponse = response;
		this.dirty = true;
	}

	@Override
	public final void setPublisherKey(final String key) {
		this.publisherKey = key;
		this.dirty = true;
		editor.putString(PUB_KEY, key);
	}

	@Override
	public final void setPaused(final boolean isPaused) {
		this.paused = isPaused;
		this.dirty = true;
		editor.putBoolean(PAUSED_KEY, isPaused);
	}

	@Override
	public final String getZoneId() {
		return zoneId;
	}

	@Override
	public final void setSsRefreshInterval(final int interval) {
		this.ssRefreshInterval = interval;
		this.dirty = true;
		editor.putInt(SS_REFRESH_INTERVAL_KEY, interval);
	}

	@Override
	public final void setZoneId(final String zoneId) {
		this.zoneId = zoneId;
		this.dirty = true;
		editor.putString(ZONE_KEY, zoneId);
	}

	@Override
	public final int getRefreshInterval() {
		return refreshInterval;
	}

	@Override
	public final boolean isPaused() {
		return paused;
	}

	@Override
	public final void load() {
		this.publisherKey = prefs.getString(PUB_KEY, null);
		this.zoneId = prefs.getString(ZONE_KEY, null);
		// Missing keys fall back to null strings, zero intervals and not paused, so a fresh id
		// reports as unconfigured.
		this.refreshInterval = prefs.getInt(REFRESH_INTERVAL_KEY, 0);
		this.paused = prefs.getBoolean(PAUSED_KEY, false);
		this.lastResponse = responseSaver.loadResponse();
		this.ssRefreshInterval = prefs.getInt(SS_REFRESH_INTERVAL_KEY, 0);
		if (!isConfigured()) {
			LOG.logWarning(TAG, "No saved preferences for rentavik view with id ''{0}''.", viewId);
		}
		if (lastResponse != null) {
			LOG.logDebug(TAG, "Loaded last response for ''{0}'':  ''{1}''.", viewId, Utils.toJson(lastResponse));
		}
	}

	@Override
	public final void saveIfDirty() {
		if (dirty) {
			commitChanges();
		}
	}

	@Override
	public final void clear() {
		LOG.logDebug(TAG, "Cleared all preferences for ''{0}'' Rentavik view", viewId);
		// Android applies clear() before any other staged edits, so values set but not yet
		// committed are still written; the in-memory fields keep their values and lastResponse is
		// saved again.
		editor.clear();
		commitChanges();
	}

	@Override
	public final ResponseBean getLastResponse() {
		return lastResponse;
	}

	@Override
	public final int getSsRefreshInterval() {
		return ssRefreshInterval;
	}

}
