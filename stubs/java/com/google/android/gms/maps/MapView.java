/* Stand-in for Google Play services' MapView: only the members this app calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Holds one GoogleMap from onCreate on; dragging a finger pans its camera. */
public class MapView extends FrameLayout {
	private static final String CAMERA = "com.google.android.gms.maps.MapView.camera";

	private GoogleMap map;
	private float lastX, lastY;

	public MapView(Context context) {
		super(context);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap(this);
		double[] saved = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA);
		if (saved != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(saved[0], saved[1]), (float) saved[2]));
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (map != null) {
			CameraPosition c = map.getCameraPosition();
			outState.putDoubleArray(CAMERA, new double[] { c.target.latitude, c.target.longitude, c.zoom });
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onDestroy() {
		if (map != null)
			map.destroy();
	}

	/** No tiles: the map's lines and markers, over the view's background. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (map != null)
			map.draw(canvas);
	}

	/** Like the real map's drawing surface, it takes all the room it is offered. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (map == null)
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
			map.scrollBy(lastX - event.getX(), lastY - event.getY());
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
