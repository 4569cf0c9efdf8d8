package com.rentavik.lib.exception;

import java.util.HashSet;
import java.util.Set;

class UiExceptionHandlerManager$UnhandledExceptionWrapper implements Thread.UncaughtExceptionHandler
{
	// Handlers notified of an uncaught exception before the wrapped handler.
	static final Set HANDLERS = new HashSet();
	private final Thread.UncaughtExceptionHandler	delegate;

	UiExceptionHandlerManager$UnhandledExceptionWrapper(final Thread.UncaughtExceptionHandler delegate)
	{
		this(delegate, (byte)0);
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

	// ^ API ===================================================================

	// 0 ========================================================== CONS & INIT

	private UiExceptionHandlerManager$UnhandledExceptionWrapper(final Thread.UncaughtExceptionHandler delegate,
			final byte b)
	{
		this.delegate = delegate;
	} // ^ CONS ^

} // ^ class ^
