/*
 * Holds one location's address parts and coordinates, built either from explicit fields or from an
 * Android Address, and passed between components as a Parcelable. Writing to a parcel and reading
 * back in CREATOR must use the same field order, so those two methods change together. Equality
 * and hashing look only at the textual address fields and the place type, so places that differ
 * only in id or coordinates compare equal.
 */
package com.jalralia.model;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

public class Place implements Parcelable {
	private Address address;
	private String placeId;
	private String placeType;
	private String feature;
	private String subThoroughfare;
	private String street;
	private String postCode;
	private String city;
	private String country;
	private double lat;
	private double lng;

	/**
	 * Leaves the Address field null; this is the form that carries a place id and a place type.
	 */
	public Place(String placeId, String placeType, String feature,
			String subThoroughfare, String street, String postCode,
			String city, String country, double lat, double lng) {
		this.placeId = placeId;
		this.placeType = placeType;
		this.feature = feature;
		this.subThoroughfare = subThoroughfare;
		this.street = street;
		this.postCode = postCode;
		this.city = city;
		this.country = country;
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Copies the parts out of the Address and keeps the Address itself; placeId and placeType stay
	 * null.
	 */
	public Place(Address address) {
		this.address = address;
		this.feature = address.getFeatureName();
		this.subThoroughfare = address.getSubThoroughfare();
		this.street = address.getThoroughfare();
		this.postCode = address.getPostalCode();
		this.city = address.getLocality();
		this.country = address.getCountryCode();
		this.lat = address.getLatitude();
		this.lng = address.getLongitude();
	}

	@Override
	public Place clone() {
		// Copies field by field through the private no-argument constructor; the Address reference
		// is shared with the original place.
		Place newPlace = new Place();
		newPlace.address = address;
		newPlace.placeId = placeId;
		newPlace.placeType = placeType;
		newPlace.feature = feature;
		newPlace.subThoroughfare = subThoroughfare;
		newPlace.street = street;
		newPlace.postCode = postCode;
		newPlace.city = city;
		newPlace.country = country;
		newPlace.lat = lat;
		newPlace.lng = lng;
		return newPlace;
	}

	/**
	 * Writes the same value into both feature and subThoroughfare, so afterwards
	 * isFeatureDuplicate returns true for any non-null value.
	 */
	public void setBuildingNameNumber(String nameNumber) {
		this.feature = nameNumber;
		this.subThoroughfare = nameNumber;
	}

	public Address getAddress() {
		return address;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getPlaceType() {
		return placeType;
	}

	public String getFeatureName() {
		return feature;
	}

	public String getSubThoroughfare() {
		return subThoroughfare;
	}

	public String getStreet() {
		return street;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	private Place() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(placeId);
		parcel.writeString(placeType);
		parcel.writeString(feature);
		parcel.writeString(subThoroughfare);
		parcel.writeString(street);
		parcel.writeString(postCode);
		parcel.writeString(city);
		parcel.writeString(country);
		parcel.writeDouble(lat);
		parcel.writeDouble(lng);
		// The Address is written after the ten plain values, matching the last read in
		// createFromParcel.
		parcel.writeParcelable(address, 0);
		
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		@Override
		public Place createFromParcel(Parcel in) {
			final Place place = new Place();
			place.placeId = in.readString();
			place.placeType = in.readString();
			place.feature = in.readString();
			place.subThoroughfare = in.readString();
			place.street = in.readString();
			place.postCode = in.readString();
			place.city = in.readString();
			place.country = in.readString();
			place.lat = in.readDouble();
			place.lng = in.readDouble();
			// Uses the creator's class loader to rebuild the Address that writeToParcel wrote
			// last.
			place.address = in.readParcelable(getClass().getClassLoader());
			return place;
		}

		@Override
		public Place[] newArray(int size) {
			return new Place[size];
		}
	};

	/**
	 * True when the feature name repeats the post code, the house number or the street, e.g.
	 * feature "12" with subThoroughfare "12". It calls equals on the feature, so the feature must
	 * be non-null.
	 */
	public boolean isFeatureDuplicate() {
		final String feature = getFeatureName();
		return feature.equals(getPostCode()) || 
		       feature.equals(getSubThoroughfare()) || 
		       feature.equals(getStreet());
	}

	@Override
	public int hashCode() {
		// Hashes only the post code, which equals also compares, so equal places always hash
		// alike; a null post code gives 31 * 7 + 0 = 217.
		int hashCode = 7;
		hashCode = 31 * hashCode + (null == this.getPostCode() ? 0 : this.getPostCode().hashCode());
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		if (obj == this) {
			return true;
		}

		final Place rhs = (Place) obj;
		// Compares seven string fields null-safely; the id, the coordinates and the Address object
		// are not compared.
		return equals(rhs.city, this.city) &&
			   equals(rhs.country, this.country) &&
			   equals(rhs.feature, this.feature) &&
			   equals(rhs.postCode, this.postCode) &&
			   equals(rhs.street, this.street) &&
			   equals(rhs.subThoroughfare, this.subThoroughfare) &&
			   equals(rhs.placeType, this.placeType);
	}

	private static boolean equals(String str1, String str2) {
		return (str1 == null) ? (str2 == null) : str1.equals(str2);
	}
}
