/* Stand-in for Google Play services' UiSettings: only the members this app calls. */
package com.google.android.gms.maps;

/** Switches for map controls; the stand-in map draws no controls. */
public final class UiSettings {
	private boolean zoomControls = true, compass = true, rotateGestures = true, myLocationButton;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
