/* Stand-in for Flurry Analytics' FlurryAgent: only the members this app calls; events go to the log. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Only counts open sessions in a static field and logs them, whereas the real agent reports
 * sessions to Flurry's servers.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static int sessions;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context) {
		sessions++;
		Log.i(TAG, "session started by " + context.getClass().getSimpleName() + " (" + sessions + " open)");
	}

	public static synchronized void onEndSession(Context context) {
		if (sessions > 0)
			sessions--;
		Log.i(TAG, "session ended by " + context.getClass().getSimpleName() + " (" + sessions + " open)");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "event " + event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "event " + event + " " + parameters);
	}
}
