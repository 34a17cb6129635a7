/*
 * Builds the body of an on-my-way email for a journey by reading a raw text template and filling
 * its {{NAME}} placeholders. The values are the passenger's name, the current time, driver and
 * vehicle details, and the formatted addresses of the first and last journey points. Missing
 * driver or vehicle photos fall back to fixed placeholder image URLs.
 */
package com.jalralia.view.widget;

import android.content.Context;

import com.jalralia.R;
import com.jalralia.model.DriverDetails;
import com.jalralia.model.Journey;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.UserSession;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;

public class EmailUtil {
	
	
	public static String createOnMyWayEmail(Context context, UserSession userSession, Journey journey) {
		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		InputStream is = null;
		
	    try {
			is = context.getResources().openRawResource(R.raw.onway);
			StringBuilder out = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			// readLine drops line endings, so the template lines are joined with no separator.
			while((line = reader.readLine()) != null) {
			    out.append(line);
			}
			String template = out.toString();
			
			DriverDetails driver = journey.getDriver();
			
			String driverUrl = driver.getPhotoUrl();
			if (driverUrl == null) {
				driverUrl = "http://rides.example/apps/onmyway/assets/placeholder_driver.jpg";
			}
			String carUrl = driver.getVehiclePhotoUrl();
			if (carUrl == null) {
				carUrl = "http://rides.example/apps/onmyway/assets/placeholder_car.jpg";
			}

			// Joins make and model with a space when both exist, otherwise takes whichever is set;
			// if neither is set the value stays null, and replace writes it as empty.
			String carMakeModel;
			if (driver.getVehicleMake() != null && driver.getVehicleModel() != null) {
				carMakeModel = driver.getVehicleMake()+ " " + driver.getVehicleModel();
			} else {
				if (driver.getVehicleMake() != null) {
					carMakeModel = driver.getVehicleMake();
				} else {
					carMakeModel = driver.getVehicleModel();
				}
			}
			
			JourneyPoint start = journey.getJourneyPoint(0);
			JourneyPoint end = journey.getJourneyPoint(journey.getNumJourneyPoints() -1);
			
			template = replace(template, "\\{\\{PASSENGER_NAME\\}\\}", userSession.getUserName());
			template = replace(template, "\\{\\{START_TIME\\}\\}", dateFormat.format(new Date()));
			
			template = replace(template, "\\{\\{DRIVER_URL\\}\\}", driverUrl);
			template = replace(template, "\\{\\{DRIVER_MOBILE\\}\\}", driver.getMobile());
			template = replace(template, "\\{\\{DRIVER_NAME\\}\\}", driver.getName());
			template = replace(template, "\\{\\{CAR_URL\\}\\}", carUrl);
			template = replace(template, "\\{\\{CAR_MAKE_MODEL\\}\\}", carMakeModel);
			template = replace(template, "\\{\\{CAR_REG\\}\\}", driver.getVehicleRegistration());

			template = replace(template, "\\{\\{FROM\\}\\}", StringFormatters.formatAddressLine(start.getPlace()));
			template = replace(template, "\\{\\{TO\\}\\}", StringFormatters.formatAddressLine(end.getPlace()));
			
			return template; 
			
	    } catch  (Exception e) {
	    	// Any failure, from reading the template to a null driver, is printed and leads to the
	    	// null return below.
	    	e.printStackTrace();
	    } finally {
	    	// Closing is attempted however the try ended, and any error from it is ignored.
	    	try {
				is.close();
			} catch (Exception e) {}
	    }
	    return null;
	}
	
	
	/**
	 * newValue is copied as it is, "$" and "\" included. null becomes empty.
	 */
	private static String replace(String original, String regex, String newValue) {
		// The regexes escape the braces, so a placeholder such as {{FROM}} is matched literally
		// and every occurrence is replaced.
		return original.replaceAll(regex, Matcher.quoteReplacement(newValue != null ? newValue : ""));
		
		
	}


}
