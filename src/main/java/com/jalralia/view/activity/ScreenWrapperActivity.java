/*
 * Hosts a ScreenView as the whole content of an activity and forwards lifecycle callbacks, saved
 * state and activity results to it. A subclass must call setView before this onCreate body runs,
 * because the view is used there as the content view. After onCreate, every forwarded callback
 * reaches the view before the framework's own handling.
 */
package com.jalralia.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalralia.view.widget.ScreenView;

public abstract class ScreenWrapperActivity extends BaseActivity {

	private ScreenView view;

	public void setView(ScreenView view) {
		this.view = view;
		// Flags the view as hosted inside this wrapper activity; what the flag changes is decided
		// in ScreenView.
		view.setWrappedActivity(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(view);
		// The view's own onCreate runs only after it is attached as content, and it receives the
		// same saved state.
		view.onCreate(savedInstanceState);
	}

	@Override
    protected void onDestroy() {
	    // Teardown reaches the view first, while the activity is still fully alive.
	    view.onDestroy();
	    super.onDestroy();
    }

	@Override
    protected void onPause() {
	    view.onPause();
	    super.onPause();
    }

	@Override
    protected void onResume() {
	    view.onResume();
	    super.onResume();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		view.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		view.onActivityResult(reqCode, resCode, data);
		super.onActivityResult(reqCode, resCode, data);
	}
}
