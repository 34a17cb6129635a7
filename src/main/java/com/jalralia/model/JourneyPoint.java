/*
 * Models one stop of a journey: its role, map position, geocoded place and address lookup state.
 * Position has two levels: setLatLon, and setGeoCodedPlace with markAsUserDefined, mark it
 * user-set, while setDisplayLatLon only moves the shown position. requiresGeocodedAddress is
 * raised by setLatLon and clearSetLatLong and lowered once a non-null place arrives.
 */
package com.jalralia.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Observable;

public class JourneyPoint extends Observable {
	public enum PointType{START_POINT, END_POINT, VIA_POINT}
	public enum AddressState{SEARCHING, FOUND, FAILED, NOT_INITIALISED}
	private PointType pointType;
	/**
	 * Unlike the other setters, this notifies observers at once.
	 */
	public void setPointType(PointType type) {
		if(this.pointType!=type){
			this.pointType=type;
			setChanged();
			notifyObservers();
		}
	}

	private Place place;
	private LatLng latLng;
	private boolean hasLonLat;
	private boolean requiresGeocodedAddress=true;
	private AddressState addressState=AddressState.NOT_INITIALISED;
	private boolean hasDragged;

	public JourneyPoint(PointType type){
		pointType = type;
	}
	

	
	/**
	 * Only marks changed; callers such as Journey call notifyObservers afterwards.
	 */
	public void setAddressState(AddressState state) {
		if(state!=this.addressState){
			this.addressState=state;
			setChanged();
		}
	}
	public AddressState getAddressState() {
		return addressState;
	}
	
	public PointType getPointType() {
		return pointType;
	}


	/**
	 * The place is stored even when null, but a null place leaves position and flags alone.
	 */
	public void setGeoCodedPlace(Place place, boolean markAsUserDefined) {

		this.place = place;
		if(place!=null){
			if(markAsUserDefined){
				latLng= new LatLng(place.getLat(), place.getLng());
				hasLonLat=true;
			}
			requiresGeocodedAddress=false;
		}
		setChanged();
	}

	public Place getPlace() {
		return place;
	}

	/**
	 * Used by Journey.clearJourneyPoint; latLng and place are kept, so the point still shows where
	 * it was.
	 */
	void clearSetLatLong(){
		hasLonLat=false;
		hasDragged=false;
		requiresGeocodedAddress=true;		
	}

	public void setHasDragged(boolean v){
		hasDragged=v;
	}
	
	public boolean hasDragged(){
		return hasDragged;
	}
	
	public void setDisplayLatLon(double lat, double lon){
		latLng = new LatLng(lat, lon);
		setChanged();
		notifyObservers();
	}

	public void setLatLon(double lat, double lon){
		hasLonLat=true;
		requiresGeocodedAddress=true;
		latLng = new LatLng(lat, lon);		
		setChanged();
		notifyObservers();
	}
	
	public boolean requiresGeocodedAddress(){
		return requiresGeocodedAddress;
	}
	



	public boolean hasUserSetLonLat() {
		return hasLonLat ;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	/**
	 * -1 when no position has been set; getLon does the same.
	 */
	public double getLat() {
		return latLng == null ? -1 : latLng.latitude;
	}
	
	public double getLon(){
		return latLng == null ? -1 : latLng.longitude;
	}

	/**
	 * Copies role, a clone of the place, the same LatLng reference, address state and flags;
	 * hasDragged and observers are not copied. The place must be non-null.
	 */
	@Override
	public JourneyPoint clone(){
		JourneyPoint jp= new JourneyPoint(this.getPointType());
		jp.place = place.clone();
		jp.latLng = latLng;
		jp.addressState = this.addressState;
		jp.requiresGeocodedAddress=this.requiresGeocodedAddress;
		jp.hasLonLat = this.hasLonLat;
		return jp;
	}
}
