/* Stand-in for Google Play services' Marker: only the members this app calls. */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

/** A marker's state; the map view draws it. */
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

	/** Stand-in only: how the map view draws the marker, its anchor on the position. */
	public void draw(Canvas canvas, Projection projection, Resources res) {
		Bitmap image = icon == null ? null : icon.bitmap != null ? icon.bitmap : BitmapFactory.decodeResource(res, icon.resourceId);
		if (!visible || image == null || position == null)
			return;
		Point p = projection.toScreenLocation(position);
		canvas.save();
		canvas.rotate(rotation, p.x, p.y);
		canvas.drawBitmap(image, p.x - anchorU * image.getWidth(), p.y - anchorV * image.getHeight(), null);
		canvas.restore();
	}
}
