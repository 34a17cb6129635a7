package com.jalralia.json;

import com.jalralia.model.DriverDetails;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Journey.EditState;
import com.jalralia.model.Message;
import com.jalralia.model.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads server responses into the model. Values the app cannot work without (job id, a known
 * status, two or more places, driver ids, place positions, the quote) throw JSONException, which
 * the callers turn into a failed request; everything else falls back to a default.
 */
public class JsonParser
{
	/**
	 * timeDriverArrived arrives in server epoch ms and is moved to device time with the offset
	 * (server minus device); a missing or non-positive value gives -1, the "not arrived" value.
	 */
	public JobResponse parseJobUpdate(JSONObject json, long serverTimeOffset) throws JSONException
	{
		JobResponse job = new JobResponse();
		String jobId = str(json, "jobId");
		if (jobId == null)
		{
			throw new JSONException("Missing jobId");
		}
		job.setJobId(jobId);
		String status = json.getString("jobStatus");
		job.setJobStatus(JobStatus.getByServerString(status));
		if (job.getJobStatus() == null)
		{
			throw new JSONException("Unknown job status: " + status);
		}
		Place[] places = parsePlacesArray(json.getJSONArray("places"));
		if (places.length < 2)
		{
			throw new JSONException("A job needs at least 2 places");
		}
		job.setPlaces(places);
		job.setQuote(json.optInt("quote", -1));
		job.setEtaTimeMillis(json.optInt("etaTimeMillis", -1));
		long arrived = json.optLong("timeDriverArrived", -1);
		job.setTimeDriverArrived(arrived > 0 ? arrived - serverTimeOffset : -1);
		job.setTotalCost(json.optInt("totalCost"));
		job.setParkingCost(json.optInt("parkingCost"));
		job.setWaitTimeCost(json.optInt("waitTimeCost"));
		return job;
	}

	public int parseQuote(JSONObject json) throws JSONException
	{
		return json.getInt("quote");
	}

	public DriverDetails parseDriver(JSONObject json) throws JSONException
	{
		DriverDetails driver = locateDriver(json);
		driver.setDriverDetails(driver.getDriverId(), str(json, "name"), str(json, "mobile"), str(json, "photoUrl"),
				str(json, "thumbnailUrl"));
		driver.setVehicleDetails(str(json, "vehicleId"), str(json, "vehicleModel"), str(json, "vehicleRegistration"),
				str(json, "vehiclePhotoUrl"), str(json, "vehicleMake"), str(json, "vehicleColor"));
		driver.notifyObservers();
		return driver;
	}

	/**
	 * Never null. Only ids and positions are read, so the details of a cached driver are kept.
	 */
	public DriverDetails[] parseDrivers(JSONObject json) throws JSONException
	{
		JSONArray array = json.optJSONArray("drivers");
		DriverDetails[] drivers = new DriverDetails[array == null ? 0 : array.length()];
		for (int i = 0; i < drivers.length; i++)
		{
			drivers[i] = locateDriver(array.getJSONObject(i));
			drivers[i].notifyObservers();
		}
		return drivers;
	}

	public int parseEtaMillis(JSONObject json)
	{
		return json.optInt("etaMillis", -1);
	}

	/**
	 * The balance is never null (0 when absent), and a missing, null or empty currentJobId gives
	 * null.
	 */
	public AccountData parseAccountData(JSONObject json)
	{
		AccountData data = new AccountData();
		data.setPassengerId(str(json, "passengerId"));
		data.setName(str(json, "name"));
		data.setEmail(str(json, "email"));
		data.setMobile(str(json, "mobile"));
		data.setPostcode(str(json, "postcode"));
		data.setBalance(json.optInt("balance", 0));
		data.setPasswordAccount(json.optBoolean("isPasswordAccount"));
		String jobId = str(json, "currentJobId");
		data.setCurrentJobId(jobId == null || jobId.length() == 0 ? null : jobId);
		data.setCardRegistered(json.optBoolean("cardRegistered"));
		data.setCardDetails(str(json, "cardDigits"), json.optInt("cardExpiresYear"), json.optInt("cardExpiresMonth"));
		return data;
	}

	public Place[] parsePlacesArray(JSONArray array) throws JSONException
	{
		Place[] places = new Place[array.length()];
		for (int i = 0; i < places.length; i++)
		{
			JSONObject json = array.getJSONObject(i);
			places[i] = new Place(str(json, "placeId"), str(json, "placeType"), str(json, "feature"),
					str(json, "subThoroughfare"), str(json, "street"), str(json, "postCode"), str(json, "city"),
					str(json, "country"), json.getDouble("lat"), json.getDouble("lng"));
		}
		return places;
	}

	/**
	 * Google Directions: distance and duration are summed over the legs of the first route, and its
	 * overview polyline is decoded. No route (any status but OK) throws JSONException.
	 */
	public GoogleDirections parseGoogleDirections(JSONObject json) throws JSONException
	{
		JSONObject route = json.getJSONArray("routes").getJSONObject(0);
		JSONArray legs = route.getJSONArray("legs");
		int seconds = 0;
		int metres = 0;
		for (int i = 0; i < legs.length(); i++)
		{
			seconds += legs.getJSONObject(i).getJSONObject("duration").getInt("value");
			metres += legs.getJSONObject(i).getJSONObject("distance").getInt("value");
		}
		String encoded = route.getJSONObject("overview_polyline").getString("points");
		List<LatLng> points = new ArrayList<LatLng>();
		int[] index = { 0 };
		int lat = 0;
		int lng = 0;
		while (index[0] < encoded.length())
		{
			lat += decodeValue(encoded, index);
			lng += decodeValue(encoded, index);
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return new GoogleDirections(points, seconds, metres);
	}

	/**
	 * Only messages newer than lastSeq are returned; a missing "messages" array gives none.
	 */
	public Message[] parseMessages(JSONObject json, long lastSeq) throws JSONException
	{
		List<Message> messages = new ArrayList<Message>();
		JSONArray array = json.optJSONArray("messages");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject msg = array.getJSONObject(i);
			long seq = msg.getLong("seqNumber");
			if (seq > lastSeq)
			{
				messages.add(Message.newInboundMsg(msg.getString("from"), str(msg, "text"), seq));
			}
		}
		return messages.toArray(new Message[messages.size()]);
	}

	public void restoreServerJourney(Journey journey, JSONObject job, JSONObject driver, long serverTimeOffset)
			throws JSONException
	{
		JobResponse response = parseJobUpdate(job, serverTimeOffset);
		restore(journey, response, parseDriver(driver));
	}

	/**
	 * Reads what JsonBuilder.createBookedJourneyJson wrote. Nothing is changed when it fails.
	 */
	public void restorePersistedJourney(Journey journey, JSONObject json) throws JSONException
	{
		JobResponse response = parseJobUpdate(json, 0);
		JSONObject driver = json.optJSONObject("driver");
		restore(journey, response, driver == null ? null : parseDriver(driver));
		journey.setBlackcabPrice(json.optInt("blackcabPrice", -1));
	}

	private static void restore(Journey journey, JobResponse response, DriverDetails driver)
	{
		journey.setBookedJobResponse(response);
		journey.setDriver(driver);
		journey.setEditState(EditState.NOT_EDITABLE);
	}

	/**
	 * The cached driver for the required "driverId", moved to "lat"/"lon" (0 = unknown).
	 */
	private static DriverDetails locateDriver(JSONObject json) throws JSONException
	{
		String id = str(json, "driverId");
		if (id == null)
		{
			throw new JSONException("Missing driverId");
		}
		DriverDetails driver = DriverDetails.getOrCreateDriver(id);
		driver.setLatLng(json.optDouble("lat", 0), json.optDouble("lon", 0));
		return driver;
	}

	/**
	 * Null for a missing or JSON-null key (optString would give "" or "null").
	 */
	private static String str(JSONObject json, String key)
	{
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * One zig-zag value of Google's encoded polyline format, read from index[0] onwards.
	 */
	private static int decodeValue(String encoded, int[] index)
	{
		int b;
		int shift = 0;
		int result = 0;
		do
		{
			b = encoded.charAt(index[0]++) - 63;
			result |= (b & 0x1f) << shift;
			shift += 5;
		}
		while (b >= 0x20);
		return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
	}
}
