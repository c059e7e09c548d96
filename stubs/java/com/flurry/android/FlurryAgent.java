/*
 * Logs session starts, ends and events; the location flag only changes the log text, unlike
 * Flurry's SDK, where it controls location reporting.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK (no served version has these members): it only logs
 * each session and event, and sends nothing.
 */
public final class FlurryAgent {
	
	private static final String TAG = "FlurryAgent";
	
	private static boolean reportLocation = true;
	
	public static void setReportLocation(boolean report) {
		reportLocation = report;
	}
	
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start, key " + apiKey + ", location " + (reportLocation ? "on" : "off"));
	}
	
	public static void onEndSession(Context context) {
		Log.i(TAG, "session end");
	}
	
	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
