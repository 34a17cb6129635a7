/*
 * Stand-in for the device's geocoding service under Robolectric: a shadow of android.location.Geocoder
 * that answers from a small inline list of London addresses around Westminster (the app's default
 * location 51.500755,-0.124661) and a few km beyond. Registered in src/test/resources/
 * robolectric.properties (shadows=...), where it replaces Robolectric's own ShadowGeocoder.
 */
package com.jalralia.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowUkGeocoder {
	private static final String CITY = "London";

	// house number | street | postcode | latitude | longitude
	private static final String[] ADDRESSES = {
		"43|Parliament Street|SW1A 2NE|51.50270|-0.12640",
		"45|Parliament Street|SW1A 2NE|51.50290|-0.12650",
		"1|Bridge Street|SW1A 2JR|51.50110|-0.12470",
		"10|Downing Street|SW1A 2AA|51.50340|-0.12760",
		"11|Downing Street|SW1A 2AB|51.50330|-0.12730",
		"70|Whitehall|SW1A 2AS|51.50390|-0.12650",
		"55|Whitehall|SW1A 2EY|51.50520|-0.12620",
		"1|Horse Guards Road|SW1A 2HQ|51.50210|-0.12830",
		"1|Victoria Street|SW1H 0ET|51.49870|-0.13130",
		"50|Victoria Street|SW1H 0TL|51.49780|-0.13310",
		"52|Victoria Street|SW1H 0TL|51.49770|-0.13340",
		"123|Victoria Street|SW1E 6DE|51.49660|-0.13890",
		"20|Great Smith Street|SW1P 3BT|51.49810|-0.12950",
		"2|Marsham Street|SW1P 4DF|51.49560|-0.12980",
		"102|Petty France|SW1H 9AJ|51.49930|-0.13400",
		"55|Broadway|SW1H 0BD|51.49930|-0.13370",
		"7|Millbank|SW1P 3JA|51.49610|-0.12550",
		"1|Westminster Bridge Road|SE1 7PB|51.50150|-0.11950",
		"200|Westminster Bridge Road|SE1 7UT|51.49950|-0.11150",
		"249|Westminster Bridge Road|SE1 7EH|51.49880|-0.11870",
		"8|Northumberland Avenue|WC2N 5BY|51.50670|-0.12430",
		"100|Strand|WC2R 0EW|51.51030|-0.12060",
		"11|Buckingham Palace Road|SW1W 0QP|51.49790|-0.14270",
		"221|Baker Street|NW1 6XE|51.52380|-0.15860",
		"100|Kennington Road|SE11 6RE|51.49340|-0.11210",
	};

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/** The entries nearest to the point, nearest first; none more than 10 km away (say, at sea). */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> all = all();
		all.removeIf(a -> Geo.metres(new double[] { latitude, longitude },
				new double[] { a.getLatitude(), a.getLongitude() }) > 10000);
		final double cosLat = Math.cos(Math.toRadians(latitude));
		Collections.sort(all, Comparator.comparingDouble((Address a) -> {
			double dLat = a.getLatitude() - latitude;
			double dLng = (a.getLongitude() - longitude) * cosLat;
			return dLat * dLat + dLng * dLng;
		}));
		return limit(all, maxResults);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		return search(locationName, maxResults, -90, -180, 90, 180);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults,
			double lowerLeftLatitude, double lowerLeftLongitude,
			double upperRightLatitude, double upperRightLongitude) {
		return search(locationName, maxResults, lowerLeftLatitude, lowerLeftLongitude,
				upperRightLatitude, upperRightLongitude);
	}

	/**
	 * Every word of the name must occur in "number street postcode city" (the postcode also
	 * without its space), ignoring case, and the entry must lie inside the box.
	 */
	private static List<Address> search(String name, int maxResults, double minLat, double minLng,
			double maxLat, double maxLng) {
		if (name == null) {
			throw new IllegalArgumentException("locationName == null");
		}
		String[] words = name.trim().toLowerCase(Locale.UK).split("[\\s,]+");
		List<Address> found = new ArrayList<>();
		if (name.trim().isEmpty()) {
			return found;
		}
		for (Address a : all()) {
			String text = (a.getSubThoroughfare() + " " + a.getThoroughfare() + " " + a.getPostalCode()
					+ " " + a.getPostalCode().replace(" ", "") + " " + a.getLocality()).toLowerCase(Locale.UK);
			boolean matches = a.getLatitude() >= minLat && a.getLatitude() <= maxLat
					&& a.getLongitude() >= minLng && a.getLongitude() <= maxLng;
			for (int i = 0; matches && i < words.length; i++) {
				matches = text.contains(words[i]);
			}
			if (matches) {
				found.add(a);
			}
		}
		return limit(found, maxResults);
	}

	/** Fresh Address objects on every call, since the app edits the ones it gets. */
	private static List<Address> all() {
		List<Address> list = new ArrayList<>();
		for (String row : ADDRESSES) {
			String[] f = row.split("\\|");
			Address a = new Address(Locale.UK);
			a.setFeatureName(f[0]);
			a.setSubThoroughfare(f[0]);
			a.setThoroughfare(f[1]);
			a.setPostalCode(f[2]);
			a.setLocality(CITY);
			a.setCountryCode("GB");
			a.setCountryName("United Kingdom");
			a.setAddressLine(0, f[0] + " " + f[1]);
			a.setAddressLine(1, CITY);
			a.setAddressLine(2, f[2]);
			a.setLatitude(Double.parseDouble(f[3]));
			a.setLongitude(Double.parseDouble(f[4]));
			list.add(a);
		}
		return list;
	}

	private static List<Address> limit(List<Address> list, int maxResults) {
		return new ArrayList<>(list.subList(0, Math.max(0, Math.min(maxResults, list.size()))));
	}
}
