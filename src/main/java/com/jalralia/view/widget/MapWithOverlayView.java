/*
 * Wraps a map view with a transparent overlay on which the journey's editable point is drawn as a
 * fixed pin at the view's centre, so the user places that point by panning the map beneath it.
 * updateMarkers syncs several items with a Journey: the booked taxi marker, the route line, the
 * search result markers and one marker per positioned journey point. Touches are seen in
 * dispatchTouchEvent before the map gets them. A down cancels any pending pan end, and an up
 * schedules a PanEndDetector that, 800 ms later, writes the camera target into the editable point
 * and reports it through onPanEnd. forwardOnCreate must run first, since the overlay ignores
 * updates until it holds a map.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.jalralia.R;
import com.jalralia.json.GoogleDirections;
import com.jalralia.model.DriverDetails;
import com.jalralia.model.Journey;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.SearchResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A custom map view which has a custom overlay.
 */
public class MapWithOverlayView extends FrameLayout {

	/**
	 * Receives the touch down and up forwarded from dispatchTouchEvent, and receives the editable
	 * point after a pan end has set its latitude and longitude from the camera target.
	 */
	public static interface OnMapTouchListener {
		public abstract void onTouchDown();

		public abstract void onPanEnd(JourneyPoint draggedPoint);

		public abstract void onTouchUp();
	}

	/**
	 * Transparent layer over the map that owns the markers and the route line, and draws the
	 * editable point's pin itself while the map's marker for that point is hidden.
	 */
	public static class MapOverlay extends FrameLayout {

		private GoogleMap map;

		public MapOverlay(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Setting a background, even a transparent one, lets this layout's onDraw run, which
			// is where the static pin is drawn.
			setBackgroundColor(Color.TRANSPARENT);
		}

		/**
		 * Search markers keyed by driver, so a driver present in consecutive results keeps its
		 * marker; this relies on the equality DriverDetails defines.
		 */
		private Map<DriverDetails, Marker> searchedTaxis = new HashMap<DriverDetails, Marker>();
		private Map<JourneyPoint, Marker> markers = new HashMap<JourneyPoint, Marker>();

		private Bitmap pinFrom, pinTo, pinVia;
		private BitmapDescriptor pinFromDesc, pinToDesc, pinViaDesc,
				searchBitmapDesc;
		private Polyline directionPoly;
		private Marker bookedTaxiMarker;
		private SearchResult lastSearchResults;
		/**
		 * editablePoint mirrors the journey's editable point from the last update; onOverlayPoint
		 * is the point whose pin the overlay draws in place of its marker, or null when every
		 * marker is shown.
		 */
		private JourneyPoint editablePoint, onOverlayPoint;
		private MapWithOverlayView wrapper;
		private Map<JourneyPoint, Bitmap> pins = new HashMap<JourneyPoint, Bitmap>();
		/**
		 * Starts with a null point, so isMovingTo is false for any point and the first update that
		 * needs a pan starts an animation.
		 */
		private MoveToEditablePointListener moveToEditableListener = new MoveToEditablePointListener(
				null, -1, -1);
		private boolean touchDown;
		/**
		 * Starts with a null point, so isPanPending is false and abort does nothing until
		 * onTouchUp schedules a real detector.
		 */
		private PanEndDetector panEndDetector = new PanEndDetector(null);
		private Bitmap arrows = BitmapFactory.decodeResource(getResources(),
				R.drawable.icn_4_arrows);

		/**
		 * With a null map this returns before creating anything, and update then does nothing. The
		 * route line and the booked taxi marker are created once here, hidden, and later updates
		 * only move, re-point or show them.
		 */
		public void init(GoogleMap map, MapWithOverlayView wrapper) {

			this.map = map;
			this.wrapper = wrapper;

			if (this.map == null)
				return;

			Resources res = this.getResources();

			// Pins are fixed size images, we can load them as bitmaps.
			// Markers are more useful so we don't need to do our own
			// animations.
			pinTo = BitmapFactory.decodeResource(res, R.drawable.pin_to);
			pinFrom = BitmapFactory.decodeResource(res, R.drawable.pin_from);
			pinVia = BitmapFactory.decodeResource(res, R.drawable.pin_via);

			pinToDesc = BitmapDescriptorFactory.fromBitmap(pinTo);
			pinFromDesc = BitmapDescriptorFactory.fromBitmap(pinFrom);
			pinViaDesc = BitmapDescriptorFactory.fromBitmap(pinVia);
			searchBitmapDesc = BitmapDescriptorFactory
					.fromResource(R.drawable.pin_taxi_location);

			PolylineOptions polyOps = new PolylineOptions();
			polyOps.color(0xFF14A1F8);
			polyOps.width(5);
			polyOps.add(new LatLng(0, 0));
			directionPoly = this.map.addPolyline(polyOps);
			directionPoly.setVisible(false);

			bookedTaxiMarker = addToMap(new LatLng(0, 0), BitmapDescriptorFactory.fromResource(R.drawable.pin_taxi_location), true);
			bookedTaxiMarker.setVisible(false);

		}

		/**
		 * If the journey is booked but has no driver, the taxi marker keeps its last position and
		 * visibility. The editable point is settled before the journey markers are rebuilt, so
		 * markers recreated here start visible, and onDraw hides the overlay point's marker again.
		 */
		private void update(Journey journey) {

			if (map != null) {

				// *** Update taxi markers

				if (journey.isBooked()) {

					bookedTaxiMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.pin_taxi_location));
					DriverDetails driver = journey.getDriver();

					if (driver != null) {
						bookedTaxiMarker.setPosition(new LatLng(driver.getLat(), driver.getLon()));
						bookedTaxiMarker.setRotation(driver.getBearing());
						bookedTaxiMarker.setVisible(true);
					}
				} else {
					bookedTaxiMarker.setVisible(false);
				}

				updateRouteLine(journey, journey.getLastDirections());
				updateSearchMarkers(searchedTaxis, journey);
				updateEditablePoint(journey);
				updateJourneyMarkers(journey, markers);
				invalidate();
			}
		}

		/**
		 * A change of editable point first aborts any pan end still pending for the old point,
		 * which writes the current camera target into it and reports onPanEnd. The pin is then
		 * drawn statically at once in three cases: a finger is down, the point has no position, or
		 * no pan is needed. Otherwise all markers are shown, the camera animates to the pin over
		 * 500 ms, and MoveToEditablePointListener switches to the static pin when that ends.
		 */
		private void updateEditablePoint(Journey journey) {

			JourneyPoint editable = journey.getEditablePoint();

			if (this.editablePoint != editable)
				this.panEndDetector.abort(true);

			this.editablePoint = editable;

			if (editable != null) {
				LatLng pinLatLng = editable.getLatLng();
				if (touchDown || pinLatLng == null
						|| !requireAnimationToPin(editable)) {
					setStaticMarker(editable);
				} else {
					setStaticMarker(null);

					// Repeated updates for a point already being approached at the same
					// coordinates leave the running animation alone. Otherwise the old listener is
					// marked aborted, so its late callback cannot switch the static pin.
					if (!moveToEditableListener.isMovingTo(editable)) {
						moveToEditableListener.abort();
						this.moveToEditableListener = new MoveToEditablePointListener(
								editable, pinLatLng.latitude,
								pinLatLng.longitude);
						CameraUpdate update = CameraUpdateFactory
								.newLatLng(pinLatLng);
						map.animateCamera(update, 500, moveToEditableListener);
					}
				}
			} else {
				setStaticMarker(null);
			}
		}

		/**
		 * True if the camera needs to pan to the point's pin. False if the
		 * camera is already over the pin, the point has no position or a pan
		 * of this point is still pending.
		 */
		private boolean requireAnimationToPin(JourneyPoint point) {
			// Positions are compared in screen pixels, so a camera target within the same pixel as
			// the pin counts as already over it.
			boolean panToPin = false;

			LatLng pinLatLng = point.getLatLng();
			LatLng mapLatLng = map.getCameraPosition().target;

			if (pinLatLng != null) {
				Point mapPoint = map.getProjection().toScreenLocation(
						mapLatLng);
				Point pinPoint = map.getProjection().toScreenLocation(
						pinLatLng);
				if (!(mapPoint.equals(pinPoint))) {
					// A pan end pending for this point means the camera target is about to become
					// its position, so the camera is not pulled back to the old one.
					if (!panEndDetector.isPanPending(point))
						panToPin = true;
				}
			}

			return panToPin;
		}

		private void updateRouteLine(Journey journey,
				GoogleDirections directions) {
			// The polyline keeps its last points while hidden.
			if (directions == null || journey.isBooked()) {
				directionPoly.setVisible(false);
			} else {
				List<LatLng> latLngs = directions.getDirections();
				directionPoly.setPoints(latLngs);
				directionPoly.setVisible(true);
			}
		}

		/**
		 * The result object is compared by identity, so each result is applied once. clone holds
		 * the markers not yet matched: each driver in the result claims its marker or gets a new
		 * one, and whatever remains is removed from the map. For example, with markers for A and B
		 * and a new result of B and C, B is moved, C is added and A is removed.
		 */
		private void updateSearchMarkers(Map<DriverDetails, Marker> markers,
				Journey journey) {
			SearchResult results = journey.getLastSearch();

			// While booked, search markers are hidden but kept, so they can be shown again.
			if (journey.isBooked()) {
				for (DriverDetails driver : markers.keySet()) {
					Marker marker = markers.get(driver);
					marker.setVisible(false);
				}
				// Forgotten, so the same result shows its markers again once the booking ends.
				this.lastSearchResults = null;
				return;
			}

			if (results == this.lastSearchResults)
				return;
			this.lastSearchResults = results;

			Map<DriverDetails, Marker> clone = new HashMap<DriverDetails, Marker>(
					markers);

			if (results != null) {
				DriverDetails drivers[] = results.getDrivers();
				for (DriverDetails driverDetails : drivers) {
					LatLng driverPos = new LatLng(driverDetails.getLat(),
							driverDetails.getLon());

					Marker current = clone.remove(driverDetails);
					if (current == null) {
						current = addToMap(driverPos, searchBitmapDesc,
								true);
						markers.put(driverDetails, current);
					} else {
						current.setPosition(driverPos);
					}

					current.setRotation(driverDetails.getBearing());
					current.setVisible(true);
				}
			}

			for (DriverDetails driver : clone.keySet()) {
				markers.remove(driver);
				Marker toRemove = clone.get(driver);
				toRemove.remove();
			}
		}

		/**
		 * Rebuilds every journey marker when the points differ from the map's keys; otherwise it
		 * only moves markers whose point changed position. Points without a position get no
		 * marker, so the counts then differ and the next update rebuilds again. A point type
		 * outside the three cases stores a null pin, which onDraw skips.
		 */
		private void updateJourneyMarkers(Journey journey,
				Map<JourneyPoint, Marker> markers) {

			if (!markersMatch(journey, markers)) {
				for (Iterator<Map.Entry<JourneyPoint, Marker>> i = markers
						.entrySet().iterator(); i.hasNext(); /* */) {

					Map.Entry<JourneyPoint, Marker> entry = i.next();
					entry.getValue().remove();
					i.remove();
				}

				for (int i = 0; i < journey.getNumJourneyPoints(); i++) {
					JourneyPoint point = journey.getJourneyPoint(i);
					if (point.getLatLng() != null) {
						Bitmap pin = null;
						BitmapDescriptor pinDesc = null;
						switch (point.getPointType()) {
						case END_POINT:
							pin = pinTo;
							pinDesc = pinToDesc;
							break;
						case START_POINT:
							pin = pinFrom;
							pinDesc = pinFromDesc;
							break;
						case VIA_POINT:
							pin = pinVia;
							pinDesc = pinViaDesc;
							break;
						default:
							break;
						}

						// Journey pins keep the default anchor at the bottom centre of the image,
						// matching how onDraw puts the overlay pin's bottom on the camera target.
						Marker marker = addToMap(point.getLatLng(), pinDesc, false);
						markers.put(point, marker);
						pins.put(point, pin);
					}
				}
			}

			else {
				for (int i = 0; i < journey.getNumJourneyPoints(); i++) {
					JourneyPoint point = journey.getJourneyPoint(i);
					Marker marker = markers.get(point);
					LatLng latLngMarker = marker.getPosition();
					LatLng latLngPoint = point.getLatLng();
					if (!latLngMatch(latLngMarker, latLngPoint))
						marker.setPosition(latLngPoint);
				}
			}
		}

		/**
		 * Two nulls match and a single null does not; otherwise latitude and longitude must be
		 * exactly equal.
		 */
		private boolean latLngMatch(LatLng latLng1, LatLng latLng2) {
			if (latLng1 != null || latLng2 != null) {
				if (latLng1 != null && latLng2 == null) {
					return false;
				} else if (latLng1 == null && latLng2 != null) {
					return false;
				} else if (!(latLng1.latitude == latLng2.latitude && latLng1.longitude == latLng2.longitude)) {
					return false;
				}
			}

			return true;
		}

		private boolean markersMatch(Journey journey,
				Map<JourneyPoint, Marker> markers) {
			// True only if the counts agree and every journey point is a key.
			if (journey.getNumJourneyPoints() != markers.size())
				return false;

			for (int i = 0; i < journey.getNumJourneyPoints(); i++)
				if (!markers.containsKey(journey.getJourneyPoint(i)))
					return false;

			return true;
		}

		/**
		 * Adds an image to the map.
		 */
		private Marker addToMap(LatLng latLng,
				BitmapDescriptor bitmap, boolean centerAnchor) {

			MarkerOptions options = new MarkerOptions();
			options.icon(bitmap);

			// Taxi markers use centre anchoring, so rotating them to the driver's bearing turns
			// the icon about its middle.
			if (centerAnchor)
				options.anchor(0.5f, 0.5f);

			options.position(latLng);

			return map.addMarker(options);
		}

		/**
		 * Marking the point as dragged stops onDraw from drawing the arrows. The pending pan end
		 * is aborted without notifying, but the abort still writes the current camera target into
		 * its point.
		 */
		private void onTouchDown() {
			this.touchDown = true;

			if (editablePoint != null)
				this.editablePoint.setHasDragged(true);

			panEndDetector.abort(false);
			this.invalidate();
		}

		/**
		 * Detection starts 800 ms after the finger lifts, giving the map time to settle from a
		 * fling. A new touch within that time aborts it in onTouchDown, and the next lift
		 * schedules a fresh detector.
		 */
		private void onTouchUp() {
			this.touchDown = false;

			JourneyPoint editable = editablePoint;
			if (editable != null) {
				this.panEndDetector = new PanEndDetector(editable);
				this.postDelayed(panEndDetector, 800L);
			}
			this.invalidate();
		}
		
		private Paint paint = new Paint();

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (onOverlayPoint != null && pins.get(onOverlayPoint) != null) {
				Bitmap pin = pins.get(onOverlayPoint);

				int pinCx = getWidth() / 2;
				// The pin's bottom edge sits at the vertical centre, so its tip marks the camera
				// target. For a view 800 high and a pin 60 high, the pin spans 340 to 400 and
				// pinCy is 370, where the arrows are centred.
				int pinCy = (getHeight() / 2) - (pin.getHeight() / 2);
				// The arrows show only until the user has set the position or dragged the map.
				if (!onOverlayPoint.hasUserSetLonLat()&&!onOverlayPoint.hasDragged())
					canvas.drawBitmap(arrows, pinCx - (arrows.getWidth() / 2),
							pinCy - (arrows.getHeight() / 2), paint);

				canvas.drawBitmap(pin, pinCx - (pin.getWidth() / 2),
						(getHeight() / 2) - pin.getHeight(), paint);

				// The marker is hidden here too because markers recreated by updateJourneyMarkers
				// start visible, and setStaticMarker returns early while the overlay point is
				// unchanged.
				Marker marker = markers.get(onOverlayPoint);
				if (marker != null && marker.isVisible())
					marker.setVisible(false);
			}
		}

		/**
		 * One-shot job for a single point: pending stays true until it runs or is aborted, and an
		 * abort also stops a later run from notifying.
		 */
		@SuppressWarnings("unused")
		private class PanEndDetector implements Runnable {

			private boolean pending = true, abort;
			private JourneyPoint panningPoint;

			public PanEndDetector(JourneyPoint panningPoint) {
				this.panningPoint = panningPoint;
			}

			public boolean isPanPending(JourneyPoint point) {
				return pending && panningPoint == point;
			}

			/**
			 * abort the pan-end detector, applying the current pan position to
			 * the panned point.
			 * 
			 * @param updatePoint
			 *            set to true to also notify the listener of the pan
			 *            end.
			 */
			public void abort(boolean updatePoint) {
				// Does nothing if the detector was already aborted, has already run, or was
				// created without a point.
				if (abort || panningPoint == null || !pending)
					return;

				this.abort = true;
				this.pending = false;
				CameraPosition cp = map.getCameraPosition();
				panningPoint.setLatLon(cp.target.latitude, cp.target.longitude);
				if (updatePoint)
					wrapper.onMapTouchListener.onPanEnd(panningPoint);
				invalidate();
			}

			@Override
			public void run() {
				// An aborted detector only clears pending, because abort has already stored the
				// position.
				if (panningPoint != null && !this.abort) {
					CameraPosition cp = map.getCameraPosition();
					panningPoint.setLatLon(cp.target.latitude,
							cp.target.longitude);
					wrapper.onMapTouchListener.onPanEnd(panningPoint);
					invalidate();
				}
				pending = false;
			}
		}

		/**
		 * Callback for the camera animation toward the editable pin. It records the target
		 * coordinates at start, so isMovingTo stops matching once the point moves elsewhere.
		 * Either end of the animation sets finished, and abort keeps a replaced listener from
		 * changing the overlay. Both callbacks show the pin of the current editable point, which
		 * may not be the point animated to.
		 */
		private class MoveToEditablePointListener implements
				GoogleMap.CancelableCallback {

			private JourneyPoint point;
			private double lat, lng;
			private boolean abort, finished;

			public void abort() {
				this.abort = true;
			}

			public MoveToEditablePointListener(JourneyPoint point, double lat,
					double lng) {
				this.point = point;
				this.lat = lat;
				this.lng = lng;
			}

			/**
			 * Returns true if an unfinished move to the current position of
			 * the specified point is detected.
			 */
			public synchronized boolean isMovingTo(JourneyPoint point) {
				return (this.point == point && lat == point.getLat()
						&& lng == point.getLon() && !finished);
			}

			@Override
			public synchronized void onCancel() {
				finished = true;
				if (!abort && editablePoint != null)
					setStaticMarker(editablePoint);
			}

			@Override
			public synchronized void onFinish() {
				finished = true;
				if (!abort && editablePoint != null)
					setStaticMarker(editablePoint);
			}
		}

		/**
		 * Hide the map marker of the given point and draw its pin statically
		 * on the overlay instead; all other markers are shown.
		 */
		private void setStaticMarker(JourneyPoint journeyPoint) {
			// A null point shows every marker, and an unchanged point returns without touching
			// marker visibility.
			if (onOverlayPoint == journeyPoint)
				return;

			for (Iterator<JourneyPoint> i = markers.keySet().iterator(); i
					.hasNext(); /* */) {
				JourneyPoint jp = i.next();
				Marker marker = markers.get(jp);
				marker.setVisible(jp != journeyPoint);
			}

			this.onOverlayPoint = journeyPoint;
			invalidate();
		}

	}

	private MapOverlay overlay;
	private MapWrapperView mapView;
	/**
	 * Read by the overlay's PanEndDetector to report pan ends; while it is null, touches are not
	 * forwarded to the overlay either.
	 */
	private OnMapTouchListener onMapTouchListener;

	public MapWithOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The inflated layout must hold a MapWrapperView with id mapWrapperView and a MapOverlay
		// with id overlay, as the casts require.
		inflate(context, R.layout.wgt_map_wrapper, this);
		mapView = (MapWrapperView) findViewById(R.id.mapWrapperView);
		overlay = (MapOverlay) findViewById(R.id.overlay);
	}

	public void forwardOnCreate(Bundle savedInstanceState) {
		this.mapView.forwardOnCreate(savedInstanceState);
		com.google.android.gms.maps.GoogleMap googleMap = mapView
				.getGoogleMap();
		// The overlay is initialised only if the map exists after creation; otherwise it stays
		// inert and updateMarkers has no effect.
		if (googleMap != null)
			overlay.init(googleMap, this);
	}

	public void forwardOnDestroy() {
		this.mapView.forwardOnDestroy();
	}

	public MapWrapperView getMapView() {
		return mapView;
	}

	public LatLng getTargetLatLng() {
		GoogleMap gm = mapView.getGoogleMap();
		LatLng target;
		// Copies the camera target, or returns 0,0 when there is no map.
		if (gm != null) {
			CameraPosition cp = gm.getCameraPosition();
			target = new LatLng(cp.target.latitude, cp.target.longitude);
		} else {
			target = new LatLng(0.0, 0.0);
		}

		return target;
	}

	public void updateMarkers(Journey journey) {
		overlay.update(journey);
	}

	public JourneyPoint getSelectedJourneyPoint() {
		// The editable point as of the last updateMarkers call.
		return overlay.editablePoint;
	}

	public void setOnMapTouchListener(OnMapTouchListener onMapTouchListener) {
		this.onMapTouchListener = onMapTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is inspected before any child receives it and is still dispatched normally,
		// so the map keeps panning. Up and cancel both end the touch, and secondary-pointer
		// actions match neither branch.
		if (ev.getAction() == MotionEvent.ACTION_CANCEL
				|| ev.getAction() == MotionEvent.ACTION_UP) {
			if (onMapTouchListener != null) {
				overlay.onTouchUp();
				onMapTouchListener.onTouchUp();
			}
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (onMapTouchListener != null) {
				overlay.onTouchDown();
				onMapTouchListener.onTouchDown();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.i("FIN", "FINALIZING MAP VIEW OVERLAY");
	}

	public void animateToMyLocationIfKnown(GoogleMap.CancelableCallback c) {
		// Finishes any pending pan first without notifying, so the editable point keeps the
		// position it was panned to before the camera moves away.
		this.overlay.panEndDetector.abort(false);
		mapView.animateToMyLocationIfKnown(c);
	}

	/**
	 * Animate to the specified location.
	 * 
	 * @param center
	 */
	public void animateTo(LatLng center) {
		mapView.animateTo(center, null);
	}

}
