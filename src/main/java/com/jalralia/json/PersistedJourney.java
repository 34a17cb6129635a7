/*
 * Saves a booked Journey as a JSON string under the "journey" key of a private shared-preferences
 * file named "booked-journey", and reads it back into an existing Journey. Every method here opens
 * that same file. persistJourney writes the key, hasPersistedJourney checks for it, restore parses
 * it, and clear empties the file. Errors in persisting or restoring are printed and swallowed.
 */
package com.jalralia.json;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalralia.model.Journey;

import org.json.JSONObject;

public class PersistedJourney {
	public static void persistJourney(Context context, Journey journey) {
		try {
			JSONObject json = new JsonBuilder().createBookedJourneyJson(journey);
			
			SharedPreferences preferences = context.getSharedPreferences("booked-journey", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("journey", json.toString());
			// commit writes synchronously, so the key is stored before this method returns.
			edit.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("booked-journey", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		// Removes every key in the file, not only "journey".
		edit.clear();
		edit.commit();
	}
	public static boolean hasPersistedJourney(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("booked-journey", Context.MODE_PRIVATE);
		return preferences.contains("journey");
	}
	
	public static void restore(Context context, Journey journey) {
		SharedPreferences preferences = context.getSharedPreferences("booked-journey", Context.MODE_PRIVATE);
		
		try {
			// With no stored key this gets null, and whatever that throws is caught below, so the
			// passed journey is not restored.
			JSONObject json = new JSONObject(preferences.getString("journey", null));
			new JsonParser().restorePersistedJourney(journey, json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
