/*
 * Singleton wrapper that forwards analytics events to FlurryAgent, either bare, with a single
 * description parameter, or with a caller-supplied parameter map.
 */
package com.jalralia.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class ExternalLogger {
	
	static ExternalLogger sharedInstance = new ExternalLogger();
	
	public static ExternalLogger getInstance(){
		return sharedInstance;
	}
	
	public void logEvent(String event) {
		FlurryAgent.logEvent(event);
	}

	public void logEvent(String event, String description) {
		// A description becomes a one-entry map under the key "description", then goes through the
		// map overload.
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("description", description);
		logEvent(event, flurryParams);
	}

	public void logEvent(String event, Map<String, String> params) {
		FlurryAgent.logEvent(event, params);
	}

}
