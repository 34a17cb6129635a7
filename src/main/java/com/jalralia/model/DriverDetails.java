/*
 * Keeps the live state of one driver: position, heading, personal and vehicle details, and
 * downloaded images. Instances come from a static cache keyed by driver id, so repeated lookups of
 * the same id share one object and its observers. Each setter marks the object changed only when a
 * value really differs. setDriverBitmaps is the only setter that also notifies observers, so after
 * the other setters a caller must call notifyObservers for observers to hear of the change.
 */
package com.jalralia.model;

import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.util.LruCache;

import java.util.Observable;

public class DriverDetails extends Observable {
	
	private double lat;
	private double lon;
	private float bearing;
	
	private boolean hasRequestedBitmaps;
	
	private Bitmap driverThumbnailBitmap;
	private Bitmap driverBitmap;
	private Bitmap carBitMap;
	
	private String driverId;
	private String name;
	private String mobile;
	private String photoUrl;
	private String thumbnailUrl;
	
	private String vehicleModel;
	private String vehicleColor;
	private String vehicleMake;
	private String vehicleRegistration;
	private String vehicleId;
	private String vehiclePhotoUrl;
	
	/**
	 * The LruCache holds at most 250 drivers. The least recently used one is evicted, and a later
	 * lookup for it builds a fresh, empty instance.
	 */
	private static LruCache<String,DriverDetails> knownDrivers = new LruCache<String, DriverDetails>(250);

	private DriverDetails() {
		// Gives a random heading in [0, 360) until two real positions allow one to be computed.
		this.bearing = (float) (Math.random() * 360f);
	}
	/**
	 * A null id makes LruCache throw, so callers must pass a real id.
	 */
	public static final DriverDetails getOrCreateDriver(String driverId) {
		DriverDetails driverDetails = knownDrivers.get(driverId);
		if (driverDetails == null) {
			driverDetails = new DriverDetails();
			driverDetails.setDriverId(driverId);
			knownDrivers.put(driverId, driverDetails);
		}
		return driverDetails;
	}

	public void setDriverId(String driverId) {
		if (!equals(this.driverId, driverId)) {
			this.driverId = driverId;
			setChanged();
		}
	}
	public void setLatLng(double lat, double lon) {
		// Zero in either coordinate is treated as unset. The first fix therefore keeps the random
		// bearing, and a heading is computed only on a real move between two set points.
		if (this.lat != 0 && this.lon != 0 && lat != 0 && lon != 0 && (this.lat != lat || this.lon != lon)) {
			float[] results = new float[3];
			Location.distanceBetween(this.lat, this.lon, lat, lon, results);
			// results[2] is the final bearing in degrees east of north, in -180 to 180. A move due
			// north, from (51.5, -0.1) to (51.6, -0.1), gives about 0.
			this.bearing = results[2];
		}
		if (this.lat != lat || this.lon != lon) {
			this.lat = lat;
			this.lon = lon;
			setChanged();
		}
	}
	
	public void setDriverDetails(String driverId, String driverName, String driverMobile, String driverPhotoUrl, String driverThumbnailUrl) {
		// If any one of the five values differs, all five are overwritten together.
		if (!equals(this.driverId, driverId) || !equals(this.name, driverName) || !equals(this.mobile, driverMobile) || !equals(this.photoUrl, driverPhotoUrl) || !equals(this.thumbnailUrl, driverThumbnailUrl)) {
			this.driverId = driverId;
			this.name = driverName;
			this.mobile = driverMobile;
			this.photoUrl = driverPhotoUrl;
			this.thumbnailUrl = driverThumbnailUrl;
			setChanged();
		}
	}
	public void setVehicleDetails(String vehicleId, String vehicleModel, String vehicleRegistration, String vehiclePhotoUrl,
			String vehicleMake, String vehicleColor) {
		if (!equals(this.vehicleModel, vehicleModel) || !equals(this.vehicleRegistration, vehicleRegistration) || 
				!equals(this.vehicleMake, vehicleMake) || !equals(this.vehicleColor, vehicleColor) || 
				!equals(this.vehicleId, vehicleId) || !equals(this.vehiclePhotoUrl, vehiclePhotoUrl)) {
			this.vehicleModel = vehicleModel;
			this.vehicleRegistration = vehicleRegistration;
			this.vehicleMake = vehicleMake;
			this.vehicleColor = vehicleColor;
			this.vehicleId = vehicleId;
			this.vehiclePhotoUrl = vehiclePhotoUrl;
			setChanged();
		}
	}
	
	public void setDriverBitmaps(Bitmap thumbnail, Bitmap photo, Bitmap car) {
		// Compares by reference, so a new Bitmap with identical pixels still counts as a change
		// and notifies observers.
		if (this.driverThumbnailBitmap != thumbnail || this.driverBitmap != photo || this.carBitMap != car) {
			this.driverThumbnailBitmap = thumbnail;
			this.driverBitmap = photo;
			this.carBitMap = car;
			setChanged();
			notifyObservers();
		}
	}

	public double getLat() {
		return lat;
	}
	public double getLon() {
		return lon;
	}
	public float getBearing() {
		return bearing;
	}
	/**
	 * Only a flag that callers set and read. Nothing here fetches images.
	 */
	public void setHasRequestedBitmaps(boolean b) {
		this.hasRequestedBitmaps = b;
	}
	public boolean hasRequestedBitmaps() {
		return this.hasRequestedBitmaps;
	}
	public String getDriverId() {
		return driverId;
	}
	public String getName() {
		return name;
	}
	public String getMobile() {
		return mobile;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public String getVehicleModel() {
		return vehicleModel;
	}
	public String getVehicleRegistration() {
		return vehicleRegistration;
	}
	public String getVehiclePhotoUrl() {
		return vehiclePhotoUrl;
	}
	public String getVehicleMake() {
		return vehicleMake;
	}
	public String getVehicleColor() {
		return vehicleColor;
	}
	public String getVehicleId() {
		return vehicleId;
	}

	public Bitmap getPhotoBitmap() {
		return driverBitmap;
	}
	public Bitmap getThumbnailBitmap() {
		return driverThumbnailBitmap;
	}
	public Bitmap getCarBitmap() {
		return carBitMap;
	}
	/**
	 * Null-safe string equality: two nulls are equal, and null never equals a non-null value.
	 */
	private static boolean equals(String a, String b) {
		if (a == null) return b == null;
		return a.equals(b);
	}

}
