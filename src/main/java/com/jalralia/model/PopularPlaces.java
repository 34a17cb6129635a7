/*
 * Groups places into lists keyed by place type, alongside a bitmap and a display name for each
 * type, and answers prefix searches over all grouped places. The three maps share the type string
 * as key but are filled independently.
 */
package com.jalralia.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PopularPlaces {
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private Map<String, String> displayNames = new HashMap<String, String>();
	private Map<String, List<Place>> placeTypes = new HashMap<String, List<Place>>();

	/**
	 * Empties only the place lists; bitmaps and display names remain.
	 */
	public void clear() {
		placeTypes.clear();
	}
	
	public void addPopularPlace(Place place) {
		List<Place> list = placeTypes.get(place.getPlaceType());
		// The first place of a type starts a new list; for an existing type, put stores the same
		// list again.
		if (null == list) list = new ArrayList<Place>();
		list.add(place);
		placeTypes.put(place.getPlaceType(), list);
	}

	public Bitmap getBitmap(String placeType) {
		return bitmaps.get(placeType);
	}
	
	public String getString(String placeType) {
		return displayNames.get(placeType);
	}
	
	public void putBitmap(String placeType, Bitmap bitmap) {
		bitmaps.put(placeType, bitmap);
	}
	
	public void putName(String placeType, String name) {
		displayNames.put(placeType, name);
	}

	public List<Place> getCategoryPlaces(String placeType) {
		return placeTypes.get(placeType);
	}

	public List<String> getCategories() {
		// Returns a copy, so callers can change it without touching the map.
		return new ArrayList<String>(placeTypes.keySet());
	}

	/**
	 * Null gives an empty list; an empty string matches every place that has a street or feature
	 * name. Results follow HashMap key order, which is not fixed.
	 */
	public List<Place> search(String searchPart) {
		List<Place> matching = new ArrayList<Place>();
		if (null != searchPart) {
			searchPart = searchPart.toLowerCase();
			Iterator<String> it = placeTypes.keySet().iterator();
			while (it.hasNext()) {
				final String placeType = it.next();
				final List<Place> list = placeTypes.get(placeType);
				for (int i = 0; null != list && i < list.size(); i++) {
					Place place = list.get(i);
					if (checkPlaceSearch(searchPart, place)) matching.add(place);
				}
			}
		}
		return matching;
	}
	
	/**
	 * Case-insensitive prefix test on the street first, then on the feature name; "hi" matches
	 * street "High Road".
	 */
	private boolean checkPlaceSearch(String searchPart, Place place) {
		boolean matches = false;
		final String street = place.getStreet();
		if (null != street && street.toLowerCase().startsWith(searchPart)) matches = true;
		else {
			final String feature = place.getFeatureName();
			if (null != feature && feature.toLowerCase().startsWith(searchPart)) matches = true;
		}
		return matches;
	}
}
