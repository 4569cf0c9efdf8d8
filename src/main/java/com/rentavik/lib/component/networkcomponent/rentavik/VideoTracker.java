/*
 * Sends tracking requests for a playing VideoView: a middle-point event from a background thread,
 * and end events through the static trackVideoEnd. The constructor builds the watch runnable only
 * when middle URLs are given, and startWatchThread runs it on a new thread. The runnable polls the
 * playback position once a second and stops itself after the first middle request. pause, unpause
 * and cancel flip volatile flags that the loop reads; cancel is one-way.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.widget.VideoView;

import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.util.LoggerExt;

import java.util.Arrays;

final class VideoTracker {
    private static final int SLEEP_DELAY = 1000;
    private static final String TAG = "VideoTracker";
    static final LoggerExt LOG = LoggerExt.getInstance();

    volatile boolean cancelled;
    volatile boolean paused;
    private Runnable watchThread;
    final VideoView videoView;
    final String[] middleUrls;

    private Runnable createWatchThread() {
        return new Runnable() {
            // Tries up to three times, 300 ms apart, for a positive duration; it returns 0 if none
            // appears within about 900 ms.
            private int readDuration() {
                int duration = 0;
                for (int i = 0; i < 3; i++) {
                	VideoTracker.sleep(300);
                    duration = videoView.getDuration();
                    if (duration > 0)
                        break;
                }
                return duration;
            }

            private void sendRequest(String[] urls, String eventName) {
                for (String url : urls) {
                    RequestManager.makeTrackEventRequest(url, eventName);
                }
            }

            @Override
            public void run() {
                int duration = readDuration();
                LOG.logDebug(TAG, "Video duration: {0}", duration);

                // For a duration of 30000 ms, middle is 15000. The first one-second sample within
                // [15000, 30000) sends the requests, and cancel then ends the loop.
                int middlePosition = duration / 2;
                int currentPosition = 0;
                while (!cancelled) {
                    if (!paused && currentPosition < duration) {
                        currentPosition = videoView.getCurrentPosition();

                        if (currentPosition >= middlePosition && currentPosition < duration) {
                            LOG.logDebug(TAG, "Sending track video middle request...");
                            sendRequest(middleUrls, "VideoTracker TrackMiddle");
                            cancel();
                        } else {
                            sleep(SLEEP_DELAY);
                        }
                    }
                }
            }
        };
    }

    /**
     * Null URLs are only logged with failureMessage, not requested.
     */
    private static void sendRequest(String url, String successMessage, String failureMessage){
    	if (url != null) {
            RequestManager.makeTrackEventRequest(url, successMessage);
        } else {
            LOG.logWarning(TAG, failureMessage);
        }
    }
    
    /**
     * An interrupt just cuts the sleep short; the thread keeps running.
     */
    static void sleep(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ignore) {}
    }
    
    /**
     * endUrls itself must not be null, because the for-each would throw; null entries are only
     * logged.
     */
    static void trackVideoEnd(String[] endUrls){
    	for (String endUrl : endUrls) {
    		sendRequest(endUrl, "VideoTracker TrackEnd", "Can not send watch-to-the-end track request because of urls are null");
        }
    }

    final void pause() {
        setPaused(true);
    }

    final void unpause() {
        setPaused(false);
    }

    private void setPaused(boolean paused){
        if (watchThread != null) {
            LOG.logInfo(TAG, paused ? "Pause video watch thread." : "Unpause video watch thread.");
        }

        this.paused = paused;
    }

    /**
     * Marks the tracker paused and cancelled and drops the runnable. A later startWatchThread
     * starts nothing, and a second cancel is a no-op.
     */
    final void cancel() {
        if (!cancelled) {
            setPaused(true);

            if (watchThread != null) {
                LOG.logInfo(TAG, "Cancel video watch thread.");
                watchThread = null;
            }

            cancelled = true;
        }
    }

    /**
     * Does nothing when the constructor got no middle URLs or cancel has run. Each call otherwise
     * starts a new thread.
     */
    final void startWatchThread() {
        if (watchThread != null) {
            LOG.logInfo(TAG, "Started middle point tracker...");

            Thread thread = new Thread(watchThread);
            thread.setName(Arrays.toString(middleUrls) + " tracker");
            thread.start();
        }
    }

    VideoTracker(VideoView videoView, String[] middleUrls) {
        this.videoView = videoView;
        this.middleUrls = middleUrls;

        // A null or empty array leaves watchThread null, so no middle tracking ever starts.
        if (middleUrls != null && middleUrls.length > 0) {
	        watchThread = createWatchThread();
        } else {
        	LOG.logWarning(TAG, "Track video middle request will not be sent because of the url is null.");
        }
    }
}
