/*
 * Holds the dispatch limits for a booking: a maximum pickup ETA with its message, a driver-search
 * timeout with its message, and a passenger update speed. It can be built from a server JSON
 * object or from plain values. It is Serializable, so it can travel inside intents or bundles.
 */
package com.jalralia.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AutoDispatch implements Serializable {
	/**
	 * Fixed so that serialized copies stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 6861541787247924841L;
	private String maxEtaMessage;
	private long maxEtaMillis;
	private String noDriverMessage;
	private long driverTimeOutMillis;
	private float passengerUpdateSpeed;
	
	public AutoDispatch(JSONObject jsonObject) {
		// optString returns an empty string, not null, when the key is absent.
		this.maxEtaMessage = jsonObject.optString("max_eta_message");
		// The JSON value is multiplied by 1000, so 90 becomes 90000 ms. An absent key gives 0.
		this.maxEtaMillis = jsonObject.optLong("max_pickup_eta")*1000;
		// Same seconds-to-milliseconds scaling as max_pickup_eta, and also 0 when absent.
		this.driverTimeOutMillis = jsonObject.optLong("find_driver_timeout")*1000;
		this.noDriverMessage = jsonObject.optString("no_driver_message");
		// An absent key gives the 2f that the four-argument constructor uses.
		this.passengerUpdateSpeed = (float) jsonObject.optDouble("passenger_update_speed", 2);
	}
	/**
	 * Uses the same 2f speed as the JSON constructor's default.
	 */
	public AutoDispatch(String maxEtaMessage, long maxEtaMillis, long driverTimeOutMillis, String noDriverMessage) {
		this(maxEtaMessage, maxEtaMillis, driverTimeOutMillis, noDriverMessage, 2f);
	}

	/**
	 * Goes through the setters, so any logic later added to them also runs on construction.
	 */
	public AutoDispatch(String maxEtaMessage, long maxEtaMillis, long driverTimeOutMillis, String noDriverMessage, float passengerUpdateSpeed) {
		setMaxEtaMessage(maxEtaMessage);
		setMaxEtaMillis(maxEtaMillis);
		setDriverTimeOutMillis(driverTimeOutMillis);
		setNoDriverMessage(noDriverMessage);
		setPassengerUpdateSpeed(passengerUpdateSpeed);
	}
	public String getMaxEtaMessage() {
		return maxEtaMessage;
	}
	public void setMaxEtaMessage(String maxEtaMessage) {
		this.maxEtaMessage = maxEtaMessage;
	}
	public String getNoDriverMessage() {
		return noDriverMessage;
	}
	public void setNoDriverMessage(String noDriverMessage) {
		this.noDriverMessage = noDriverMessage;
	}
	public long getMaxEtaMillis() {
		return maxEtaMillis;
	}
	public void setMaxEtaMillis(long maxEtaMillis) {
		this.maxEtaMillis = maxEtaMillis;
	}
	public long getDriverTimeOutMillis() {
		return driverTimeOutMillis;
	}
	public void setDriverTimeOutMillis(long driverTimeOutMillis) {
		this.driverTimeOutMillis = driverTimeOutMillis;
	}
	public float getPassengerUpdateSpeed() {
		return passengerUpdateSpeed;
	}
	public void setPassengerUpdateSpeed(float passengerUpdateSpeed) {
		this.passengerUpdateSpeed = passengerUpdateSpeed;
	}
	
}
