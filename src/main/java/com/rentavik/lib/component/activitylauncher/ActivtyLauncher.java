/*
 * Starts an adaptor's fullscreen activity and routes that activity's destruction back to the
 * source that launched it. launch() asks the source for permission and an intent, stamps the
 * intent with the launcher tag, and records the source in a static map under that tag before
 * starting. The activity later hands its intent to activityDestroyed, which looks up the tag,
 * removes the entry and calls onActivityClosed. The map is shared by all launchers, so two
 * launches with the same tag leave only the later source on record.
 */
package com.rentavik.lib.component.activitylauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.rentavik.lib.util.LoggerExt;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the activity of an IActivityLauncherSource when it allows it, and tells the source when
 * that activity is destroyed (the activity calls activityDestroyed with its intent).
 */
public final class ActivtyLauncher {

	/** The intent extra carrying the launcher tag. */
	public static final String LAUNCHER_TAG_KEY = "launcherTag";

	private static final LoggerExt LOG = LoggerExt.getInstance();

	/** Sources whose activity is up, by launcher tag. */
	private static final Map<String, IActivityLauncherSource> LAUNCHED = new HashMap<String, IActivityLauncherSource>();

	private final IActivityLauncherSource source;
	private final Context context;
	/**
	 * Null until withLauncherTag is called. HashMap accepts null as a key, so all untagged
	 * launches share one entry.
	 */
	private String launcherTag;
	private String logTag = "ActivtyLauncher";

	public ActivtyLauncher(final IActivityLauncherSource source, final Context context) {
		this.source = source;
		this.context = context;
	}

	public ActivtyLauncher withLauncherTag(final String launcherTag) {
		this.launcherTag = launcherTag;
		return this;
	}

	public ActivtyLauncher withLogTag(final String logTag) {
		this.logTag = logTag;
		return this;
	}

	/**
	 * Starts the source's activity unless canLaunch() refuses; onBeforeLaunch() runs first.
	 */
	public void launch() {
		if (!source.canLaunch()) {
			LOG.logInfo(logTag, "Launch refused: ''{0}'' is showing", launcherTag);
			return;
		}
		source.onBeforeLaunch();
		// The tag travels in the intent so the activity can hand it back through
		// activityDestroyed.
		final Intent intent = source.createActivityIntent().putExtra(LAUNCHER_TAG_KEY, launcherTag);
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// The source is registered before the start, so it is on record however soon the activity
		// is destroyed.
		synchronized (LAUNCHED) {
			LAUNCHED.put(launcherTag, source);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LOG.logError(logTag, "Cannot start {0}: is it in the manifest?", intent.getComponent());
			// No activity will ever report back, so the entry is cleared here and the source is
			// told at once that the activity closed.
			activityDestroyed(intent);
		}
	}

	/**
	 * Tells the source that launched this intent's activity that the activity is gone.
	 */
	public static void activityDestroyed(final Intent intent) {
		// An intent without the extra yields null, which matches the entry of an untagged launch.
		final String tag = intent.getStringExtra(LAUNCHER_TAG_KEY);
		final IActivityLauncherSource source;
		synchronized (LAUNCHED) {
			source = LAUNCHED.remove(tag);
		}
		// Null when nothing is on record, for example on a second call with the same intent, so
		// onActivityClosed runs at most once per launch.
		if (source != null) {
			source.onActivityClosed(tag);
		}
	}
}
