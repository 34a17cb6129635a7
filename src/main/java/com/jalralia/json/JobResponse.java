/*
 * Data holder for a job as returned by the server: its id, places, status, quote, cost parts,
 * driver arrival time and ETA, all set through plain setters.
 */
package com.jalralia.json;

import com.jalralia.model.JobStatus;
import com.jalralia.model.Place;

public class JobResponse
{
	private String jobId;

	private Place[] places;

	private JobStatus jobStatus;

	/**
	 * Money fields are plain ints with no unit conversion here; totalCost is stored as given and
	 * is not computed from quote, waitTimeCost and parkingCost.
	 */
	private int quote;

	private int waitTimeCost;

	private int parkingCost;

	private int totalCost;

	/**
	 * Zero until set, as with the other numeric fields.
	 */
	private long timeDriverArrived;
	
	private int etaTimeMillis;

	public void setPlaces(Place[] places)
	{
		this.places = places;
	}

	public Place[] getPlaces()
	{
		return this.places;
	}
	
	public void setQuote(int quote)
	{
		this.quote = quote;
	}

	public int getQuote()
	{
		return quote;
	}

	public void setJobStatus(JobStatus jobStatus)
	{
		this.jobStatus = jobStatus;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public void setTotalCost(int totalCost)
	{
		this.totalCost = totalCost;
	}

	public void setParkingCost(int parkingCost)
	{
		this.parkingCost = parkingCost;
	}

	public void setWaitTimeCost(int waitTimeCost)
	{
		this.waitTimeCost = waitTimeCost;
	}

	public void setTimeDriverArrived(long timeDriverArrived)
	{
		this.timeDriverArrived = timeDriverArrived;
	}

	public long getTimeDriverArrived()
	{
		return timeDriverArrived;
	}

	public JobStatus getJobStatus()
	{
		return jobStatus;
	}

	public String getJobId()
	{
		return jobId;
	}

	public int getWaitTimeCost()
	{
		return waitTimeCost;
	}

	public int getTotalCost()
	{
		return totalCost;
	}

	public int getParkingCost()
	{
		return parkingCost;
	}

	public int getEtaTimeMillis()
	{
		return etaTimeMillis;
	}

	/**
	 * The value is stored unchanged, so callers must pass milliseconds.
	 */
	public void setEtaTimeMillis(int etaTime)
	{
		this.etaTimeMillis = etaTime;
	}
}
