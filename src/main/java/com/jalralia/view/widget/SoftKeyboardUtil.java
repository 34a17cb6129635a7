/*
 * Hides the on-screen keyboard for an activity, but only when the focused view is an EditText;
 * with no focus, or another kind of view focused, it does nothing.
 */
package com.jalralia.view.widget;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboardUtil {

	public static void close(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focused = activity.getCurrentFocus();
		if (focused != null && focused instanceof EditText) {
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

}
