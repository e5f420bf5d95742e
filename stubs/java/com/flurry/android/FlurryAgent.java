// Stand-in for the Flurry analytics library's FlurryAgent (com.flurry.android.FlurryAgent), which no
// registry serves. Only the members the app calls; what it is given is written to the log, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context) {
		Log.i(TAG, "session start: " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getName());
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}
}
