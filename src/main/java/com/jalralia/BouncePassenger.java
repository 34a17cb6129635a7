/*
 * Holds the app-wide state for the process: on creation it builds the journey, session, message,
 * places, API client and job poller once, then hands them out through getters. A journey saved by
 * PersistedJourney is loaded back into the fresh Journey, and polling resumes only when its status
 * reports a job in progress. The auto-dispatch settings come from storage, fall back to built-in
 * defaults, and are refreshed by updateAutoDispatch, which replaces and stores them only after a
 * successful reply.
 */
package com.jalralia;

import android.app.Application;

import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.json.PersistedJourney;
import com.jalralia.model.AutoDispatch;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.MessageModel;
import com.jalralia.model.PopularPlaces;
import com.jalralia.model.UserSession;
import com.jalralia.poller.JobInProgressPoller;
import com.jalralia.utils.StorageUtils;

public class BouncePassenger extends Application
{
	/**
	 * Static and mutable: it holds 300000 until onCreate overwrites it from the
	 * free_waiting_time_secs resource, e.g. 300 seconds times 1000 gives 300000.
	 */
	public static int FREE_WAITING_TIME_MILLIS = 300000;
	
	private UserSession session;
	private MessageModel messageModel;
	private PopularPlaces popularPlaces;
	private Journey journey;
	private AutoDispatch autoDispatch;
	private PassengerApi passengerApi;
	private JobInProgressPoller jobInProgressPoller;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		FREE_WAITING_TIME_MILLIS = getResources().getInteger(R.integer.free_waiting_time_secs) * 1000;

		this.journey = new Journey();
		this.session = new UserSession(this);
		this.messageModel = new MessageModel(this);
		this.popularPlaces = new PopularPlaces();
		// Must come after the session is built just above, since the API client is given it.
		this.passengerApi = new PassengerApi(this, getCacheDir(), session);
		this.jobInProgressPoller = new JobInProgressPoller(this);
		
		if (PersistedJourney.hasPersistedJourney(this))
		{
			
			PersistedJourney.restore(this, journey);
			JobStatus status = journey.getStatus();
			if (status != null && status.indicatesJobInProgress())
			{
				jobInProgressPoller.restorePolling();
			}
		}
		
		// A null result, as on first run, leads to the defaults below, which are stored at once so
		// later starts read them back.
		autoDispatch = (AutoDispatch) StorageUtils.retrieveObject(this, "autoDispatch");
		if (autoDispatch == null)
		{
			autoDispatch = new AutoDispatch("All our drivers are currently busy. Please try again later", 1800000L, 30000L, "Sorry all our drivers are suddenly busy. Please try again later");
			StorageUtils.storeObject(this, autoDispatch, "autoDispatch");
		}
	}

	public void updateAutoDispatch()
	{
		new AutoDispatchTask().execute(passengerApi);
	}

	public JobInProgressPoller getJobInProgressPoller()
	{
		return jobInProgressPoller;
	}
	
	public MessageModel getMessageModel()
	{
		return messageModel;
	}

	public PopularPlaces getPopularPlaces()
	{
		return popularPlaces;
	}

	public UserSession getSession()
	{
		return session;
	}
	
	public Journey getJourney()
	{
		return journey;
	}

	public PassengerApi getPassengerApi()
	{
		return passengerApi;
	}
	
	public AutoDispatch getAutoDispatch()
	{
		return autoDispatch;
	}
	
	private class AutoDispatchTask extends ApiTask<Void, AutoDispatch>
	{
		@Override
		protected ApiRequest<AutoDispatch> getRequest(PassengerApi api, Void... params)
		{
			return api.newAutoDispatchReq(session);
		}
		
		@Override
		protected void onPostExecute(ApiResponse<AutoDispatch> result, Void... params)
		{
			// Keeps the current settings on any error, on cancellation or when the reply carries
			// no object.
			if (!result.hasError() && !isCancelled() && result.getResponseObject() != null)
			{
				BouncePassenger.this.autoDispatch = result.getResponseObject();
				StorageUtils.storeObject(BouncePassenger.this, autoDispatch, "autoDispatch");
			}
		}
	}
}
