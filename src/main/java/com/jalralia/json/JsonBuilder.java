package com.jalralia.json;

import com.jalralia.model.DriverDetails;
import com.jalralia.model.Journey;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.Message;
import com.jalralia.model.Place;
import com.jalralia.model.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request bodies for PassengerApi, plus the locally persisted booked journey. Keys follow the model
 * field names. A null value leaves its key out, because JSONObject.put(key, null) removes the key.
 */
public class JsonBuilder
{
	public JSONObject createQuote(Journey journey) throws JSONException
	{
		return new JSONObject().put("places", placesJson(journey));
	}

	public JSONObject createJob(UserSession session, Journey journey) throws JSONException
	{
		JSONObject json = createQuote(journey);
		json.put("jobId", journey.getBookedJobId());
		json.put("quote", journey.getQuote());
		json.put("passengerId", session.getUserID());
		json.put("name", session.getUserName());
		json.put("mobile", session.getUserMobile());
		return json;
	}

	public JSONObject createRegisterCard(String number, int expYear, int expMonth, String cvc, String firstName,
			String postCode) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("number", number);
		json.put("expYear", expYear);
		json.put("expMonth", expMonth);
		json.put("cvc", cvc);
		json.put("firstName", firstName);
		json.put("postCode", postCode);
		return json;
	}

	public JSONObject createValidation(String mobile, String email) throws JSONException
	{
		return new JSONObject().put("mobile", mobile).put("email", email);
	}

	/**
	 * A null password (phone number update) leaves the "password" key out.
	 */
	public JSONObject createValidateAccount(String name, String mobile, String email, String validationCode,
			String password) throws JSONException
	{
		JSONObject json = createValidation(mobile, email);
		json.put("name", name);
		json.put("validationCode", validationCode);
		json.put("password", password);
		return json;
	}

	public JSONObject createLogin(String email, String password) throws JSONException
	{
		return new JSONObject().put("email", email).put("password", password);
	}

	public JSONObject confirmPassword(String password) throws JSONException
	{
		return new JSONObject().put("password", password);
	}

	public JSONObject createUpdatePassword(String newPassword) throws JSONException
	{
		return new JSONObject().put("newPassword", newPassword);
	}

	public JSONObject editAccount(String name, String email) throws JSONException
	{
		return new JSONObject().put("name", name).put("email", email);
	}

	public JSONObject createVoucher(UserSession session, String code) throws JSONException
	{
		return new JSONObject().put("passengerId", session.getUserID()).put("code", code);
	}

	public JSONObject createGetLatestMessages(long lastSeq) throws JSONException
	{
		return new JSONObject().put("lastSeq", lastSeq);
	}

	/**
	 * driverId is the recipient in "type/id" form, e.g. "driver/42".
	 */
	public JSONObject createSendMessageToDriver(UserSession session, String driverId, Message message, long lastSeq)
			throws JSONException
	{
		JSONObject json = createGetLatestMessages(lastSeq);
		json.put("from", message.getFrom());
		json.put("to", driverId);
		json.put("text", message.getText());
		return json;
	}

	/**
	 * The job in the same shape as the passenger/job/current response, plus "blackcabPrice" and the
	 * "driver" object in the shape of the passenger/job/current/driver response, so that
	 * JsonParser.restorePersistedJourney can read it back with the same parsers. timeDriverArrived
	 * is already device time here.
	 */
	public JSONObject createBookedJourneyJson(Journey journey) throws JSONException
	{
		JSONObject json = createQuote(journey);
		json.put("jobId", journey.getBookedJobId());
		json.put("jobStatus", journey.getStatus() == null ? null : journey.getStatus().getServerString());
		json.put("quote", journey.getQuote());
		json.put("etaTimeMillis", journey.getEtaMillis());
		json.put("timeDriverArrived", journey.getTimeArrived());
		json.put("totalCost", journey.getFinalCostTotal());
		json.put("parkingCost", journey.getFinalCostParking());
		json.put("waitTimeCost", journey.getFinalCostWaitTime());
		json.put("blackcabPrice", journey.getBlackcabPrice());
		DriverDetails driver = journey.getDriver();
		if (driver != null)
		{
			JSONObject driverJson = new JSONObject();
			driverJson.put("driverId", driver.getDriverId());
			driverJson.put("lat", driver.getLat());
			driverJson.put("lon", driver.getLon());
			driverJson.put("name", driver.getName());
			driverJson.put("mobile", driver.getMobile());
			driverJson.put("photoUrl", driver.getPhotoUrl());
			driverJson.put("thumbnailUrl", driver.getThumbnailUrl());
			driverJson.put("vehicleId", driver.getVehicleId());
			driverJson.put("vehicleModel", driver.getVehicleModel());
			driverJson.put("vehicleRegistration", driver.getVehicleRegistration());
			driverJson.put("vehiclePhotoUrl", driver.getVehiclePhotoUrl());
			driverJson.put("vehicleMake", driver.getVehicleMake());
			driverJson.put("vehicleColor", driver.getVehicleColor());
			json.put("driver", driverJson);
		}
		return json;
	}

	/**
	 * One object per journey point, in route order (start, vias, end). The address comes from the
	 * point's Place, the position from the point itself, which is where the user set it.
	 */
	private static JSONArray placesJson(Journey journey) throws JSONException
	{
		JSONArray places = new JSONArray();
		for (int i = 0; i < journey.getNumJourneyPoints(); i++)
		{
			JourneyPoint point = journey.getJourneyPoint(i);
			Place place = point.getPlace();
			JSONObject json = new JSONObject();
			if (place != null)
			{
				json.put("placeId", place.getPlaceId());
				json.put("placeType", place.getPlaceType());
				json.put("feature", place.getFeatureName());
				json.put("subThoroughfare", place.getSubThoroughfare());
				json.put("street", place.getStreet());
				json.put("postCode", place.getPostCode());
				json.put("city", place.getCity());
				json.put("country", place.getCountry());
			}
			json.put("lat", point.getLat());
			json.put("lng", point.getLon());
			places.put(json);
		}
		return places;
	}
}
