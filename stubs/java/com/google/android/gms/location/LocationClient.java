/* Stand-in for Google Play services' LocationClient, built on android.location.LocationManager: only the members this app calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Connecting needs no service here, so connect always succeeds and onConnectionFailed is never
 * called, whereas Play services can report a failed connection through it.
 */
public class LocationClient implements GooglePlayServicesClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<LocationListener, android.location.LocationListener>();
	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private boolean connecting, connected;

	private final Runnable connector = new Runnable() {
		public void run() {
			connecting = false;
			connected = true;
			if (callbacks != null)
				callbacks.onConnected(null);
		}
	};

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/** Connects on a later turn of the main looper, then calls onConnected. */
	public void connect() {
		if (!connected && !connecting) {
			connecting = true;
			handler.post(connector);
		}
	}

	/** Drops every location request; onDisconnected is not called. */
	public void disconnect() {
		handler.removeCallbacks(connector);
		connecting = connected = false;
		for (android.location.LocationListener forward : requests.values())
			manager.removeUpdates(forward);
		requests.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	/** The newest last known fix of the enabled providers, or null. */
	public Location getLastLocation() {
		// Unlike Play services, which throw IllegalStateException when called before onConnected,
		// this stub does not check the connection here.
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()
					|| (l.getTime() == best.getTime() && l.getAccuracy() < best.getAccuracy())))
				best = l;
		}
		return best;
	}

	/** Listens to the GPS and network providers; fixes arrive on the main thread. */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		// Like getLastLocation, this skips the connection check that Play services makes, and the
		// request's priority is never read.
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		for (String provider : PROVIDERS) {
			try {
				// The shorter of interval and fastest interval becomes the minimum time between
				// fixes, whereas Play services treats interval as the wanted rate and fastest
				// interval as a cap.
				manager.requestLocationUpdates(provider, request.minTime(), request.smallestDisplacement, forward,
						Looper.getMainLooper());
			} catch (IllegalArgumentException noSuchProvider) {
				// this device lacks the provider
			}
		}
		requests.put(listener, forward);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = requests.remove(listener);
		if (forward != null)
			manager.removeUpdates(forward);
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		if (this.callbacks == callbacks)
			this.callbacks = null;
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		if (failedListener == listener)
			failedListener = null;
	}
}
