/* Stand-in for Google Play services' Polyline: only the members this app calls. */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/** A line's state; the map view draws it. */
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

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public boolean isVisible() {
		return visible;
	}

	/** Stand-in only: how the map view draws the line, width in pixels. */
	public void draw(Canvas canvas, Projection projection) {
		if (!visible || points.size() < 2)
			return;
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			Point p = projection.toScreenLocation(points.get(i));
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		canvas.drawPath(path, paint);
	}
}
