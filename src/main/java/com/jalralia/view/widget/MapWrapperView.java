/*
 * Creates a MapView inside its own layout and restores the camera to the last saved position in
 * forwardOnCreate. forwardOnPause saves that position to private preferences. The owner must
 * forward the lifecycle calls, and the GoogleMap is fetched lazily and cached once available.
 * setMyLocation stores location fixes and re-centres on them while a time window opened by
 * setAutoMoveToMyLocation lasts.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalralia.utils.DefaultLocation;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A convenience view that deals with the boilerplate of instantiating a
 * MapView.
 * 
 * Call 'forwardOnCreate' after initialisation to create the map, and forward
 * the other lifecycle calls to it through the 'forward...' methods.
 */
public class MapWrapperView extends RelativeLayout {

	private MapView mapView;
	private FrameLayout mapContent;
	private GoogleMap googleMap;
	/**
	 * setMyLocation animates to the user's location until this time; 0 keeps it from animating,
	 * and animateToMyLocationIfKnown resets it to 0.
	 */
	private long moveToMyLocationExpiry = 0;
	/**
	 * Both are set only through setMyLocation; only lastKnownLocation is used for centring.
	 */
	private Location lastKnownLocation, lastUpdateLocation;
	private SharedPreferences lastPosPrefs;
	/**
	 * Saved camera values, loaded once in the constructor and applied in forwardOnCreate.
	 */
	private float lastZoom, lastLat, lastLon;

	public MapWrapperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		lastPosPrefs = context.getSharedPreferences("lastpos",
				Context.MODE_PRIVATE);
		// Without saved values the camera starts at zoom 12 over DefaultLocation.
		lastZoom = lastPosPrefs.getFloat("zoom", 12F);
		lastLat = lastPosPrefs.getFloat("lat", DefaultLocation.LATITUDE);
		lastLon = lastPosPrefs.getFloat("lon",
				DefaultLocation.LONGITUDE);
		mapContent = new FrameLayout(context, attrs);
		addView(mapContent);

		mapView = new MapView(context);
		mapView.setBackgroundColor(0xFFDED7D6);
		mapContent.addView(mapView);

		try {
			MapsInitializer.initialize(context.getApplicationContext());
		} catch (GooglePlayServicesNotAvailableException e) {
			// The map view is hidden but still created, so later forward calls still reach it.
			mapView.setVisibility(View.GONE);
		}
	}

	public void animateToMyLocationIfKnown(GoogleMap.CancelableCallback c) {
		Location last = getLastKnownLocation();
		// Does nothing without a map or a known location; on success the auto-move window closes,
		// so later fixes no longer pull the camera.
		if (getGoogleMap() != null && last != null) {
			moveToMyLocationExpiry = 0;
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
					new LatLng(last.getLatitude(), last.getLongitude()), 14f);
			getGoogleMap().animateCamera(update, c);
		}
	}

	/**
	 * Animate to the specified location
	 */
	public void animateTo(LatLng latLng, GoogleMap.CancelableCallback c) {
		if (getGoogleMap() != null) {
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng,
					14f);
			getGoogleMap().animateCamera(update, c);
		}
	}

	/**
	 * timeWindow is in milliseconds. With 5000, if a location is already known, the camera
	 * animates now and the window closes at once; otherwise the first fix passed to setMyLocation
	 * within 5 s triggers the animation.
	 */
	public void setAutoMoveToMyLocation(int timeWindow) {
		this.moveToMyLocationExpiry = System.currentTimeMillis() + timeWindow;
		animateToMyLocationIfKnown(null);
	}

	public void setMyLocation(Location lastUpdate, Location lastKnown) {

		this.lastKnownLocation = lastKnown;
		this.lastUpdateLocation = lastUpdate;

		if (moveToMyLocationExpiry > System.currentTimeMillis())
			animateToMyLocationIfKnown(null);
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public Location getLastUpdateLocation() {
		return lastUpdateLocation;
	}

	public GoogleMap getGoogleMap() {
		// Caches the first non-null map; until then each call asks the map view again.
		if (googleMap == null) {
			googleMap = mapView == null ? null : mapView.getMap();
		}
		return googleMap;
	}

	/* some calls to allow you to clean up/handle the map lifecycle: */

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Detaches the map view while this view is not visible and re-attaches it when visible
		// again, unless it already has a parent.
		if (visibility != View.VISIBLE) {
			mapContent.removeView(mapView);
		} else if (mapView.getParent() == null) {
			mapContent.addView(mapView);
		}
	}

	public void forwardOnCreate(Bundle savedInstanceState) {
		mapView.onCreate(savedInstanceState);
		GoogleMap googleMap = mapView.getMap();
		if (googleMap != null) {

			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setCompassEnabled(false);
			googleMap.getUiSettings()
					.setRotateGesturesEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(
					false);

			// The camera jumps without animation, and any saved value equal to -1 skips the
			// restore.
			if (lastLat != -1 && lastLon != -1 && lastZoom != -1) {
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
						new LatLng(lastLat, lastLon), lastZoom);
				getGoogleMap().moveCamera(update);
			}
		}
	}

	public void forwardOnSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
	}

	public void forwardOnLowMemory() {
		mapView.onLowMemory();
	}

	public void forwardOnPause() {
		GoogleMap googleMap = getGoogleMap();
		if (googleMap != null) {
			// Saved as floats, so coordinates keep only about seven significant digits; commit
			// writes synchronously before the map view pauses.
			CameraPosition cp = googleMap.getCameraPosition();
			SharedPreferences.Editor editor = lastPosPrefs.edit();
			editor.putFloat("zoom", cp.zoom);
			editor.putFloat("lat", (float) cp.target.latitude);
			editor.putFloat("lon", (float) cp.target.longitude);
			editor.commit();
		}

		mapView.onPause();
	}

	public void forwardOnResume() {
		mapView.onResume();
	}

	public void forwardOnDestroy() {
		// Clears markers and lines from the map before the map view is destroyed.
		if (getGoogleMap() != null) {
			getGoogleMap().clear();
		}

		mapView.onDestroy();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.i("FIN", "FINALIZING MAP VIEW");
	}
}
