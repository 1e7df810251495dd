package com.briroto.android.sync;

import android.util.Log;

/**
 * Library logging and exception reporting over android.util.Log. Levels 1 to 5 run from verbose
 * to error.
 */
public final class ErrorReporter
{
	private static final String TAG = "Briroto";

	private ErrorReporter()
	{
	}

	/**
	 * @param level 1 verbose, 2 debug, 3 info, 4 warning, 5 error.
	 */
	public static void log(int level, String msg)
	{
		Log.println(Math.max(Log.VERBOSE, Math.min(Log.ERROR, level + 1)), TAG, String.valueOf(msg));
	}

	/**
	 * Logs a caught exception with its stack trace; a fatal one at error level, others as warnings.
	 */
	public static void report(Throwable t, boolean fatal)
	{
		Log.println(fatal ? Log.ERROR : Log.WARN, TAG, Log.getStackTraceString(t));
	}

	public static void handleException(Throwable t, boolean fatal)
	{
		report(t, fatal);
	}

	/**
	 * Logs a request or response payload for debugging.
	 */
	public static void dump(String payload)
	{
		Log.d(TAG, String.valueOf(payload));
	}
}
