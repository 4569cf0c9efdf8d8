/*
 * Runs a subclass's request work on a fresh daemon thread each time execute is called, logging any
 * runtime exception under the request's tag instead of letting it end the thread unreported. The
 * url and tag are fixed at construction. isCancelled reports interruption of whichever thread was
 * last stored with setWorkerThread.
 */
package com.rentavik.lib.network.request;

import com.rentavik.lib.util.LoggerExt;

/**
 * One request to one url, run on its own worker thread.
 */
public abstract class SingleHostRequest {

	protected static final LoggerExt LOG = LoggerExt.getInstance();

	private final String url;
	private final String loggerTag;
	private volatile Thread workerThread;

	public SingleHostRequest(final String url, final String loggerTag) {
		this.url = url;
		this.loggerTag = loggerTag;
	}

	/**
	 * The request's work, on the worker thread.
	 * @return the answer, or null
	 */
	protected abstract String performInBackground();

	/**
	 * Starts performInBackground() on a new worker thread and returns.
	 */
	public final void execute() {
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// The returned answer is dropped by execute, so a result reaches callers only
					// through what performInBackground itself does with it.
					performInBackground();
				} catch (RuntimeException e) {
					LOG.logError(loggerTag, "Request to {0} failed: {1}", url, e);
				}
			}
		}, loggerTag + " " + url);
		// Daemon, so a request still running never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * @return true once the worker thread set by setWorkerThread has been interrupted
	 */
	public final boolean isCancelled() {
		// Read into a local once so the null check and the interrupt check see the same thread
		// even if setWorkerThread runs concurrently.
		final Thread thread = workerThread;
		return thread != null && thread.isInterrupted();
	}

	protected final void setWorkerThread(final Thread thread) {
		workerThread = thread;
	}
}
