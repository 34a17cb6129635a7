/* Stand-in for Google Play services' MapsInitializer: only the members this app calls. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/** Nothing to prepare: these maps need no service and no tiles. */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
