/* Stand-in for Google Play services' Projection: only the members this app calls. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator for one camera: the world is 256dp * 2^zoom square and the camera target sits at
 * the centre of the map view. Bearing and tilt are not modelled.
 */
public final class Projection {
	private static final double MAX_LAT = 85.05112878;

	private final double worldSize, centreX, centreY, halfWidth, halfHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		worldSize = 256 * density * Math.pow(2, camera.zoom);
		centreX = x(camera.target.longitude);
		centreY = y(camera.target.latitude);
		halfWidth = width / 2.0;
		halfHeight = height / 2.0;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = x(location.longitude) - centreX;
		// the shorter way round the world
		if (dx > worldSize / 2)
			dx -= worldSize;
		else if (dx < -worldSize / 2)
			dx += worldSize;
		double dy = y(location.latitude) - centreY;
		return new Point((int) Math.round(halfWidth + dx), (int) Math.round(halfHeight + dy));
	}

	/** The point dx, dy pixels from the view's centre. */
	LatLng fromCentreOffset(double dx, double dy) {
		double lng = (centreX + dx) / worldSize * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (centreY + dy) / worldSize))));
		return new LatLng(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)), lng);
	}

	private double x(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double y(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
