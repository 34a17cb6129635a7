/* Stand-in for Google Play services' LocationRequest: only the members this app calls. */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority = 102;
	long interval = 3600000L, fastestInterval = -1;
	float smallestDisplacement;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	/** The shortest gap between two fixes the listener accepts. */
	long minTime() {
		return fastestInterval < 0 ? interval : Math.min(interval, fastestInterval);
	}
}
