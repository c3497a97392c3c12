package com.evvivia.dordano.paperboy.util;

import android.util.Log;

import com.calbera.shortcut.unbound.PaperboyApplication;

/**
 * Logging under the application's log tag ({@link PaperboyApplication#LOG_TAG}).
 * Debug messages are written only when debug logging is on.
 */
public final class LogUtils {

	/** Used while the parameters are loaded, before LOG_TAG is known. */
	private static final String FALLBACK_TAG = "Paperboy";

	private static boolean sDebugLog;

	private LogUtils() {
	}

	public static void setDebugLog(final boolean debugLog) {
		sDebugLog = debugLog;
	}

	public static boolean isDebugLog() {
		return sDebugLog;
	}

	public static void logDebug(final String message) {
		if (sDebugLog) {
			Log.d(tag(), String.valueOf(message));
		}
	}

	public static void logInfo(final String message) {
		Log.i(tag(), String.valueOf(message));
	}

	public static void logWarn(final String message) {
		Log.w(tag(), String.valueOf(message));
	}

	public static void logWarn(final String message, final Throwable t) {
		Log.w(tag(), String.valueOf(message), t);
	}

	public static void logError(final String message, final Throwable t) {
		Log.e(tag(), String.valueOf(message), t);
	}

	private static String tag() {
		final String tag = PaperboyApplication.LOG_TAG;
		return tag != null ? tag : FALLBACK_TAG;
	}
}
