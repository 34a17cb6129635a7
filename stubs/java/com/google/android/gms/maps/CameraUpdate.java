/* Stand-in for Google Play services' CameraUpdate: only the members this app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A new target and zoom; a null target or NaN zoom keeps the current one. */
public final class CameraUpdate {
	static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition from) {
		float z = Float.isNaN(zoom) ? from.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		return new CameraPosition(target == null ? from.target : target, z, from.tilt, from.bearing);
	}
}
