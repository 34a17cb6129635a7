/*
 * Static helpers that turn model values into display text: prices held as integer hundredths, a
 * zero-based month with its year, and address and area lines built from a Place. The address and
 * area lines fall back to the Android Address and finally to the text Unknown.
 */
package com.jalralia.view.widget;

import android.location.Address;

import com.jalralia.model.Place;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StringFormatters {

	private static NumberFormat currencyFormat = new DecimalFormat("#0.00");

	private static char currencySymbol = '\u00A3';

	public static String formatNullCurrency() {
		return currencySymbol + "--,--";
	}

	/**
	 * Divides by 100 and shows exactly two decimals: 1234 gives the symbol and 12.34, and -505
	 * with the symbol gives a minus sign, the symbol, then 5.05.
	 */
	public static String formatCurrency(int costUnits, boolean includeSymbol) {
		double units = costUnits / 100.00;
        if(includeSymbol) {
            if (costUnits < 0) {
                return "-" + currencySymbol + currencyFormat.format(Math.abs(units));
            } else {
                return currencySymbol + currencyFormat.format(units);
            }
        }else{
            return currencyFormat.format(units);
        }
	}

	public static String formatBlackCabCurrency(int blackcabPrice, int finalCost) {
		// The difference is rounded to whole currency units: 2500 against 1850 gives 6.5, which
		// rounds to 7. Any result of zero or below shows 0.
		int costRoundValue = (int)Math.round((blackcabPrice - finalCost) /100.0);

		if(costRoundValue<=0){
			return "" + currencySymbol + "0";
		}else{
			return ""+ currencySymbol + costRoundValue;
		}
	}

	public static String formatMonthYear(int monthOfYear, int year) {
		// Adds one because the month is zero-based, so 0 shows as 1.
		return "" + (monthOfYear + 1) + " / " + year;
	}

	public static String formatAddressLine(Place place) {
		return formatAddressLine(place, true);
	}

	public static String formatAddressLine(Place place, boolean includeBuildingName) {
		String addressLine = null;
		// With the building name included, number and street are joined only when both are
		// present, then the number alone is tried. After that comes the street, then the first
		// Address line.
		if (includeBuildingName) {
			addressLine = appendNoNulls(" ", place.getSubThoroughfare(), place.getStreet());
			if (addressLine == null) {
				addressLine = appendNoNulls(" ", place.getSubThoroughfare());
			}
		}
		if (addressLine == null) {
			addressLine = appendNullsOK(" ", place.getStreet());
		}
		if (addressLine == null && place.getAddress() != null) {
			Address address = place.getAddress();
			addressLine = address.getAddressLine(0);
		}
		if (addressLine == null) {
			addressLine = "Unknown";
		}
		return addressLine.trim();
	}

	public static String formatAreaLine(Place place) {
		String areaLine = appendNullsOK(", ", place.getCity(), place.getPostCode());
		if (areaLine == null && place.getAddress() != null) {
			Address address = place.getAddress();
			areaLine = address.getAddressLine(1);
		}
		if (areaLine == null) {
			areaLine = "Unknown";
		}
		return areaLine.trim();
	}

	private static boolean isBlank(String val) {
		return val == null || val.length() == 0;
	}

	private static String appendNoNulls(String deliminator, String... vals) {
		return append(false, deliminator, vals);
	}

	private static String appendNullsOK(String deliminator, String... vals) {
		return append(true, deliminator, vals);
	}

	/**
	 * With allowNulls false it returns null as soon as any value is blank. With true it skips
	 * blanks, so null followed by X gives X. An all-blank list gives null.
	 */
	private static String append(boolean allowNulls, String deliminator, String... vals) {
		StringBuilder builder = new StringBuilder();
		boolean hasAppended = false;
		for (String val : vals) {
			if (!isBlank(val)) {
				if (hasAppended) {
					builder.append(deliminator);
				}
				hasAppended = true;
				builder.append(val);
			} else if (!allowNulls) {
				return null;
			}
		}
		if (builder.length() == 0) {
			return null;
		} else {
			return builder.toString();
		}
	}

}
