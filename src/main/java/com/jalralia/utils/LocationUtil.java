/*
 * Tracks the device location for a host component by forwarding its lifecycle calls to one of two
 * backends chosen in forwardOnCreate: the Play services location client when Play services report
 * success, otherwise the platform GPS provider. Both backends write the outer lastUpdateLocation
 * and lastKnownLocation fields and push each change to the optional listener. forwardOnCreate must
 * run first, because the other forward methods and isGpsEnabled dereference the backend it
 * creates.
 */
package com.jalralia.utils;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationUtil {

	public interface LocationUpdateListener {
		public void onLocationUpdate(Location updatedLocation, Location oldLocation);
	}

	private LocationUpdateListener listener;
	private Context context;
	/**
	 * Most recent fix delivered by a backend; null until the first update.
	 */
	private Location lastUpdateLocation;
	/**
	 * Cached last known fix read from the provider or client. It may be older than
	 * lastUpdateLocation and may be null.
	 */
	private Location lastKnownLocation;
	private LocationMethod locationMethod;

	public void forwardOnCreate(Context context) {
		this.context = context;
		// Any result other than SUCCESS, such as missing or outdated Play services, falls back to
		// the GPS-only backend.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (result == ConnectionResult.SUCCESS) {
			locationMethod = new PlayServicesLocation();
		} else {
			locationMethod = new DefaultLocation();
		}
		locationMethod.onCreate();
	}

	public void forwardOnStart() {
		locationMethod.onStart();
	}

	public void forwardOnStop() {
		locationMethod.onStop();
	}

	public void forwardOnDestroy() {
		locationMethod.onDestroy();
	}

	public void setListener(LocationUpdateListener listener) {
		this.listener = listener;
	}

	public void onGpsEnabled(boolean gpsEnabled) {
	}

	public Location getLastUpdateLocation() {
		return lastUpdateLocation;
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public boolean isGpsEnabled() {
		return locationMethod.isGpsEnabled();
	}

	private interface LocationMethod {
		public void onCreate();

		public void onStart();

		public void onStop();

		public void onDestroy();

		public boolean isGpsEnabled();
	}

	/**
	 * Shadows com.jalralia.utils.DefaultLocation inside this file, so new DefaultLocation()
	 * above builds this backend.
	 */
	private class DefaultLocation implements LocationMethod, android.location.LocationListener {

		private LocationManager manager;

		@Override
		public void onCreate() {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			lastKnownLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		@Override
		public void onStart() {
			// Asks for GPS fixes at least 5 ms apart and after at least 5 m of movement. The
			// registration is removed only in onDestroy, since onStop here has an empty body.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 5, this);
		}

		@Override
		public void onStop() {
		}

		@Override
		public void onDestroy() {
			manager.removeUpdates(this);
		}

		@Override
		public void onLocationChanged(Location location) {
			// Reports the new fix together with the GPS provider's freshly re-read last known
			// location as the old one.
			lastUpdateLocation = location;
			lastKnownLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (listener != null) {
				listener.onLocationUpdate(lastUpdateLocation, lastKnownLocation);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			onGpsEnabled(false);
		}

		@Override
		public void onProviderEnabled(String provider) {
			onGpsEnabled(true);
		}

		@Override
		public boolean isGpsEnabled() {
			return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	private class PlayServicesLocation implements LocationMethod, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GpsStatus.Listener {

		private LocationClient client;
		private LocationManager manager;

		@Override
		public void onCreate() {
			// The client is created but not connected here; connection and the update request come
			// later, through onStart and onConnected.
			client = new LocationClient(context, this, this);
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			manager.addGpsStatusListener(this);
			if (client.isConnected()) {
				lastKnownLocation = client.getLastLocation();
			}
		}

		@Override
		public void onGpsStatusChanged(int event) {
			// Each GPS status event re-reads whether the GPS provider is enabled and passes that
			// to onGpsEnabled.
			onGpsEnabled(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		}

		@Override
		public void onDestroy() {
			manager.removeGpsStatusListener(this);
			client.unregisterConnectionCallbacks(this);
			client.unregisterConnectionFailedListener(this);
			client.disconnect();
		}

		@Override
		public void onStop() {
			client.disconnect();
		}

		@Override
		public void onStart() {
			client.connect();
		}

		@Override
		public void onLocationChanged(Location location) {
			// While connected, the same fix is reported as both the new and the old location; once
			// disconnected, the listener gets two nulls instead.
			if (client.isConnected()) {
				lastUpdateLocation = location;
				lastKnownLocation = client.getLastLocation();
				if (listener != null) {
					listener.onLocationUpdate(location, location);
				}
			} else {
				if (listener != null) {
					listener.onLocationUpdate(null, null);
				}
			}
		}

		@Override
		public boolean isGpsEnabled() {
			return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		@Override
		public void onConnected(Bundle args) {
			// Updates start only after the connection succeeds: high accuracy, every 5 s (5 × 1000
			// ms), no faster than 1 s, and only after 5 m of movement. The listener is then given
			// the last known location with a null update.
			LocationRequest request = LocationRequest.create();
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			request.setInterval(5 * DateUtils.SECOND_IN_MILLIS);
			request.setFastestInterval(DateUtils.SECOND_IN_MILLIS);
			request.setSmallestDisplacement(5);
			client.requestLocationUpdates(request, this);
			lastKnownLocation = client.getLastLocation();
			if (listener != null) {
				listener.onLocationUpdate(null, lastKnownLocation);
			}

		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
		}

		@Override
		public void onDisconnected() {
			// Drops the update registration made in onConnected.
			client.removeLocationUpdates(this);
		}

	}

}
