/*
 * Stand-in for the Flurry Analytics SDK, which can't be had here: sessions and events are written to
 * the Android log under the tag "FlurryAgent" and sent nowhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended: " + context.getClass().getSimpleName());
	}

	public static void setReportLocation(boolean reportLocation) {
		Log.i(TAG, "report location: " + reportLocation);
	}

	public static void logEvent(String event) {
		Log.i(TAG, "event: " + event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "event: " + event + " " + parameters);
	}

	public static void logEvent(String event, boolean timed) {
		Log.i(TAG, (timed ? "timed event started: " : "event: ") + event);
	}

	public static void endTimedEvent(String event) {
		Log.i(TAG, "timed event ended: " + event);
	}
}
