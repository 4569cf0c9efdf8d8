package com.rentavik.lib.exception;

import com.rentavik.lib.util.LoggerExt;

/**
 * Runs registered handlers on an uncaught exception, before the handler that was the default:
 * the first registration installs UiExceptionHandlerManager$UnhandledExceptionWrapper over it.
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

	private static boolean sInstalled;

	private UiExceptionHandlerManager() { }

	/**
	 * Registers a handler run on an uncaught exception before the default handler; the first call
	 * installs the wrapper.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void addHandler(final Thread.UncaughtExceptionHandler handler)
	{
		UiExceptionHandlerManager$UnhandledExceptionWrapper.HANDLERS.add(handler);
		if (!sInstalled)
		{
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
			Thread.setDefaultUncaughtExceptionHandler(new UiExceptionHandlerManager$UnhandledExceptionWrapper(previous));
			sInstalled = true;
		}
	}
}
