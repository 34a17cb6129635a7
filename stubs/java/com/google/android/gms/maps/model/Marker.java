/* Stand-in for Google Play services' Marker: only the members this app calls. */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker's state; nothing is drawn. */
public final class Marker {
	private final List<Object> map;
	private LatLng position;
	private BitmapDescriptor icon;
	private float anchorU, anchorV, rotation;
	private boolean visible = true;

	/** Made by GoogleMap.addMarker; joins the map's list of shapes. */
	public Marker(MarkerOptions options, List<Object> map) {
		position = options.position;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		this.map = map;
		map.add(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		map.remove(this);
	}
}
