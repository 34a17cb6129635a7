package com.jalralia.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the device's location service under Robolectric: Robolectric refuses the GpsStatus
 * listener on SDK 31 and later for every app, while a device accepts it from an app that targets
 * an SDK below 31, as this one does. GPS being switched on or off reaches the listeners as
 * started or stopped events; the rest is Robolectric's own location shadow.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager
{
	private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		gpsStatusListeners.remove(listener);
	}

	@Override
	public void setProviderEnabled(String provider, boolean enabled)
	{
		super.setProviderEnabled(provider, enabled);
		if (LocationManager.GPS_PROVIDER.equals(provider))
		{
			for (GpsStatus.Listener listener : new HashSet<GpsStatus.Listener>(gpsStatusListeners))
			{
				listener.onGpsStatusChanged(enabled ? GpsStatus.GPS_EVENT_STARTED : GpsStatus.GPS_EVENT_STOPPED);
			}
		}
	}
}
