/* Stand-in for Google Play services' GoogleMap: only the members this app calls. */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera and the shapes on it, drawn without tiles. Camera moves apply at once. An animation's
 * callback runs on a later turn of the main looper: onFinish, or onCancel if another camera
 * change came first.
 */
public final class GoogleMap {
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Object> shapes = new ArrayList<Object>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
	private Animation animation;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.applyTo(camera));
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		animateCamera(update, 0, callback);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		setCamera(update.applyTo(camera));
		if (callback != null) {
			animation = new Animation(callback);
			handler.post(animation);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, shapes);
	}

	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(options, shapes);
	}

	public void clear() {
		shapes.clear();
	}

	/** Lines, then markers, where the camera puts them. */
	void draw(Canvas canvas) {
		Projection projection = getProjection();
		for (Object shape : shapes)
			if (shape instanceof Polyline)
				((Polyline) shape).draw(canvas, projection);
		for (Object shape : shapes)
			if (shape instanceof Marker)
				((Marker) shape).draw(canvas, projection, view.getResources());
	}

	/** A drag on the view: moves the camera by dx, dy pixels. */
	void scrollBy(float dx, float dy) {
		LatLng target = getProjection().fromCentreOffset(dx, dy);
		setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
	}

	/** The view is destroyed: no more callbacks. */
	void destroy() {
		handler.removeCallbacksAndMessages(null);
		animation = null;
	}

	private void setCamera(CameraPosition position) {
		if (animation != null)
			animation.cancelled = true;
		animation = null;
		camera = position;
	}

	private final class Animation implements Runnable {
		final CancelableCallback callback;
		boolean cancelled;

		Animation(CancelableCallback callback) {
			this.callback = callback;
		}

		public void run() {
			if (animation == this)
				animation = null;
			if (cancelled)
				callback.onCancel();
			else
				callback.onFinish();
		}
	}
}
