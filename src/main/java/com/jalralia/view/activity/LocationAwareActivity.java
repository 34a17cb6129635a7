/*
 * Base class for screens that need location. It creates a LocationUtil, registers itself as that
 * helper's listener, and forwards the create, start, stop and destroy lifecycle calls to it after
 * the superclass calls. Subclasses read locations and GPS state through the getters. They can also
 * override the empty onLocationUpdate and onGpsEnabled hooks.
 */
package com.jalralia.view.activity;

import android.location.Location;
import android.os.Bundle;

import com.jalralia.utils.LocationUtil;

public abstract class LocationAwareActivity extends BaseActivity implements LocationUtil.LocationUpdateListener {

	private LocationUtil locationUtil;
	
	public LocationAwareActivity() {
		locationUtil = new LocationUtil();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationUtil.setListener(this);
		locationUtil.forwardOnCreate(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		locationUtil.forwardOnStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		locationUtil.forwardOnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationUtil.forwardOnDestroy();
	}

	public Location getLastUpdateLocation() {
		return locationUtil.getLastUpdateLocation();
	}
	
	public Location getLastKnownLocation() {
		return locationUtil.getLastKnownLocation();
	}
	
	public boolean isGpsEnabled() {
		return locationUtil.isGpsEnabled();
	}
	
	@Override
	public void onLocationUpdate(Location lastUpdate, Location lastKnown) { }
	
	public void onGpsEnabled(boolean enabled) { }
	
}
