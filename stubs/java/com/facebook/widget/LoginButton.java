/* Stand-in for the Facebook SDK's LoginButton: only the members this app calls; it signs nobody in. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A plain button, inflated from a layout; clicking it runs only the app's own click listener. */
public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0)
			setText("Log in with Facebook");
	}
}
