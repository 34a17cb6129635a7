/*
 * Route result holding the path points, distance and duration, stamped with its creation time.
 */
package com.jalralia.json;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GoogleDirections 
{
	private List<LatLng> directions;

	private int durationMillis;
	
	private int distance;
	
	private long timeCreated;

	public GoogleDirections(List<LatLng> directions, int durationSeconds, int distance)
	{
		this.directions = directions;
		// Stored in milliseconds, e.g. 90 seconds becomes 90000; getDurationSeconds divides back,
		// giving 90.
		this.durationMillis = durationSeconds * 1000;
		this.distance = distance;
		// Wall-clock time taken when the object is constructed.
		this.timeCreated = System.currentTimeMillis();
	}

	public int getDistance()
	{
		return distance;
	}

	public List<LatLng> getDirections()
	{
		return directions;
	}

	public long getTimeCreated()
	{
		return timeCreated;
	}

	public int getDurationMillis()
	{
		return durationMillis;
	}

	public int getDurationSeconds()
	{
		return durationMillis / 1000;
	}
}
