/*
 * Lets library code hook uncaught exceptions without displacing the app's own handler. addHandler
 * puts each handler in a static set and, on the first call only, wraps whatever default handler
 * exists in UnhandledExceptionWrapper and installs that wrapper as the JVM default. When a thread
 * dies, the wrapper logs through DEBUG_WRAPPER, runs every registered handler and then the wrapped
 * one.
 */
package com.rentavik.lib.exception;

import com.rentavik.lib.util.LoggerExt;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs registered handlers on an uncaught exception, before the handler that was the default:
 * the first registration installs UnhandledExceptionWrapper over it.
 */
public final class UiExceptionHandlerManager
{
	private static final String TAG = "UiExceptionHandlerManager";
	private static final LoggerExt LOG = LoggerExt.getInstance();

	/**
	 * Told by the wrapper of each uncaught exception that reaches it.
	 */
	static final class DebugWrapper
	{
		void onUncaughtException()
		{
			LOG.logDebug(TAG, "An uncaught exception reached the wrapper");
		}
	}

	static final DebugWrapper DEBUG_WRAPPER = new DebugWrapper();

	static class UnhandledExceptionWrapper implements Thread.UncaughtExceptionHandler
	{
		// Handlers notified of an uncaught exception before the wrapped handler.
		static final Set HANDLERS = new HashSet();
		private final Thread.UncaughtExceptionHandler	delegate;

		UnhandledExceptionWrapper(final Thread.UncaughtExceptionHandler delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public void uncaughtException(
				final Thread thread, final Throwable throwable)
		{
			UiExceptionHandlerManager.DEBUG_WRAPPER.onUncaughtException();
			// HashSet gives no fixed order among handlers; one that throws ends the loop, so later
			// handlers and the delegate are skipped.
			for (Object o : HANDLERS)
			{
				((Thread.UncaughtExceptionHandler) o).uncaughtException(thread, throwable);
			}
			// The wrapped handler runs last, after every registered handler.
			delegate.uncaughtException(thread, throwable);
		}
	}

	/**
	 * Guarded by addHandler's class lock. Once it is true, a default handler that other code sets
	 * later replaces the wrapper, and addHandler will not reinstall it.
	 */
	private static boolean sInstalled;

	private UiExceptionHandlerManager() { }

	/**
	 * Registers a handler run on an uncaught exception before the default handler; the first call
	 * installs the wrapper.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void addHandler(final Thread.UncaughtExceptionHandler handler)
	{
		// HANDLERS is a HashSet, so adding the same handler twice keeps one entry and that handler
		// runs once.
		UnhandledExceptionWrapper.HANDLERS.add(handler);
		if (!sInstalled)
		{
			// Captured once: the wrapper keeps this handler for good, whatever default handler is
			// set afterwards.
			Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			if (previous == null)
			{
				// a plain JVM has none: print as it would
				previous = new Thread.UncaughtExceptionHandler()
				{
					public void uncaughtException(final Thread thread, final Throwable throwable)
					{
						System.err.print("Exception in thread \"" + thread.getName() + "\" ");
						throwable.printStackTrace();
					}
				};
			}
			Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionWrapper(previous));
			sInstalled = true;
		}
	}
}
