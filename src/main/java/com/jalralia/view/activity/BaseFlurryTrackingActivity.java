package com.jalralia.view.activity;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Starts the analytics session when the activity starts and ends it when the activity stops.
 */
public class BaseFlurryTrackingActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
