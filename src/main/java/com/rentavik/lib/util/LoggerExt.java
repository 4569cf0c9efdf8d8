/*
 * Single shared logger whose level methods all format the same way and differ only in the
 * android.util.Log priority they use.
 */
package com.rentavik.lib.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The library's logger: formats a java.text.MessageFormat pattern with its arguments and logs it
 * to android.util.Log; a pattern given without arguments is logged as is.
 */
public final class LoggerExt {

	private static final LoggerExt INSTANCE = new LoggerExt();

	private LoggerExt() { }

	public static LoggerExt getInstance() {
		return INSTANCE;
	}

	public void logDebug(final String tag, final String pattern, final Object... args) {
		Log.d(tag, format(pattern, args));
	}

	public void logInfo(final String tag, final String pattern, final Object... args) {
		Log.i(tag, format(pattern, args));
	}

	public void logWarning(final String tag, final String pattern, final Object... args) {
		Log.w(tag, format(pattern, args));
	}

	public void logError(final String tag, final String pattern, final Object... args) {
		Log.e(tag, format(pattern, args));
	}

	private static String format(final String pattern, final Object[] args) {
		// With arguments, MessageFormat rules apply: single quotes escape text and numbers get
		// locale grouping, so logInfo(tag, "{0} files", 12345) logs "12,345 files" in an English
		// locale. With no arguments or a null array, braces and quotes stay literal.
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}
}
