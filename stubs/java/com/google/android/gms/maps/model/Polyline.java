/* Stand-in for Google Play services' Polyline: only the members this app calls. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line's state; nothing is drawn. */
public final class Polyline {
	private List<LatLng> points;
	private int color;
	private float width;
	private boolean visible = true;

	/** Made by GoogleMap.addPolyline; joins the map's list of shapes. */
	public Polyline(PolylineOptions options, List<Object> map) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
		map.add(this);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
