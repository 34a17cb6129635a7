/* Stand-in for Google Play services' GooglePlayServicesUtil: only the members this app calls. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** These stand-ins run on the framework alone, so they are always available. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is unavailable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
