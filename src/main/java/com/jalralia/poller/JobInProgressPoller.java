/*
 * Polls the server for the booked job while at least one app screen is resumed, updating the
 * application's journey, saving it and showing full-screen alerts as the job status changes.
 * startPolling or restorePolling starts a background UpdateThread only for a booked journey,
 * replacing any earlier thread. Activities register on resume and unregister on pause; the thread
 * parks while none is registered and otherwise waits out the poll interval between rounds. Each
 * round fetches the job and current driver, then either ends polling when the job is over or
 * refreshes directions and the black cab price before notifying the journey's observers.
 */
package com.jalralia.poller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.GoogleDirections;
import com.jalralia.json.JobResponse;
import com.jalralia.json.PassengerApi;
import com.jalralia.json.PersistedJourney;
import com.jalralia.model.DriverDetails;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.view.activity.BaseActivity;
import com.jalralia.view.dialog.GlobalAlertDriverArrived;
import com.jalralia.view.dialog.GlobalAlertJobCancelled;
import com.jalralia.view.dialog.GlobalAlertJourneyComplete;
import com.jalralia.view.dialog.GlobalAlertOnMyWayDialog;

import java.util.Stack;

public class JobInProgressPoller
{

	/**
	 * Poll interval in milliseconds, converted from a resource given in seconds; it is static and
	 * each constructor call overwrites it.
	 */
	public static int JOB_IN_PROGRESS_POLL_RATE_MILLIS;
	/**
	 * Pause length in milliseconds beyond which the next round's alert is suppressed.
	 */
	public static int SUPPRESS_ALERT_PERIOD;
	
	/**
	 * Holds the passenger's on-my-way setting, read under the key use-on-my-way with a default of
	 * true.
	 */
	private SharedPreferences	onMyWayPrefs;
	
	private Context context;
	private UpdateThread updateThread;
	/**
	 * Status seen at the previous alert check; an alert fires only when the polled status differs
	 * from it (compared with !=).
	 */
	private JobStatus lastStatus;
	private PassengerApi api;
	private Journey journey;
	
	/**
	 * Resumed activities with the most recently resumed on top; the top one shows alerts, and a
	 * non-empty stack lets the thread poll.
	 */
	private Stack<BaseActivity> runningActivities;

	public JobInProgressPoller( Context context )
	{
		this.context = context;

		JOB_IN_PROGRESS_POLL_RATE_MILLIS = context.getResources().getInteger(R.integer.poll_rate_secs) * 1000;
		SUPPRESS_ALERT_PERIOD = context.getResources().getInteger(R.integer.suppress_alert_period_secs) * 1000;
		this.onMyWayPrefs = context.getSharedPreferences( "on-my-way", Context.MODE_PRIVATE );		
		
		BouncePassenger app = (BouncePassenger) context.getApplicationContext();
		this.api = app.getPassengerApi();
		this.journey = app.getJourney();
		// Seeding the last status means the first poll raises no alert for a status the journey
		// already had.
		this.lastStatus = journey.getStatus();
		this.runningActivities = new Stack<BaseActivity>();
	}

	public void onStop()
	{
		if( updateThread!=null )
		{
			updateThread.abort();
		}
	}

	public synchronized void registerActivityResume( BaseActivity activity )
	{
		// A repeat resume of the same activity is ignored, so it is never stacked twice and only a
		// new entry wakes the thread.
		if( !this.runningActivities.contains(activity) )
		{
			this.runningActivities.push( activity );
			if( this.updateThread!=null )
			{
				this.updateThread.wakeUp();
			}
		}
	}
	
	public synchronized void registerActivityPause( BaseActivity activity )
	{
		// Stack.remove finds the activity at any depth, not only the top; waking the thread lets
		// checkPause re-test whether any activity remains.
		this.runningActivities.remove( activity );
		if( this.updateThread!=null )
		{
			this.updateThread.wakeUp();
		}
	}
	
	private synchronized BaseActivity getForegroundActivity()
	{
		// Null when nothing is resumed, in which case fireFullScreenAlert shows nothing.
		return this.runningActivities.size() > 0 ? this.runningActivities.peek() : null;
	}
	
	// Not synchronized: checkPause calls it holding the thread's monitor, and wakeUp takes that
	// monitor while the poller's is held. The Stack synchronizes itself.
	private boolean hasForegroundActivity()
	{
		return this.runningActivities.size() > 0;
	}
	

	public void restorePolling()
	{
		// For a journey reloaded from storage: the first round skips the poll wait and its alert
		// is suppressed.
		startPolling( true );
	}
	
	public void startPolling()
	{
		startPolling( false );
	}
	
	private void startPolling(boolean isRestored)
	{
		// For an unbooked journey nothing starts and any running thread is left as it is.
		if( journey.isBooked() )
		{
			if( updateThread!=null )
			{
				// Aborting the old thread clears the persisted journey, but the new thread's
				// constructor saves it again straight after.
				updateThread.abort();
				updateThread = null;
			}
			
			updateThread = new UpdateThread( isRestored );
			updateThread.start();
		}
	}
	
	private boolean isBookedJourneyComplete( Journey journey )
	{
		// The null check comes before the two status calls, so they never run on a null status.
		return
			// booked journey is over if...
			
			// it's no longer booked OR
			!journey.isBooked() ||
			// we don't have a status to work with OR
			journey.getStatus()==null ||
			// payment has been processed OR
			journey.getStatus().indicatesPaymentProcessed() ||
			// the job is no longer in progress
			!journey.getStatus().indicatesJobInProgress();
	}
	
	public void checkShowJourneyAlert( Journey journey, boolean suppressAlert )
	{
		JobStatus newStatus = journey.getStatus();
		// A suppressed or unchanged status still updates lastStatus below, so that change is not
		// alerted on later rounds either.
		if( !suppressAlert && newStatus!=lastStatus && newStatus!=null )
		{
			// Driver allocated raises no alert - the next alert is driver arrived
			if( newStatus==JobStatus.DRIVER_ARRIVED )
			{
				fireFullScreenAlert( GlobalAlertDriverArrived.class, null );
			}
			if( newStatus==JobStatus.PASSENGER_ON_BOARD  )
			{
				// "On my way" declaration is optional
				if( onMyWayPrefs.getBoolean( "use-on-my-way", true ) )
				{
					fireFullScreenAlert( GlobalAlertOnMyWayDialog.class, null );
				}
			}
			else if( newStatus==JobStatus.CANCELLED_BY_DRIVER || newStatus==JobStatus.CANCELLED_BY_ADMIN )
			{
				Bundle b = new Bundle();
				b.putSerializable( "cancelled-status", newStatus );
				fireFullScreenAlert( GlobalAlertJobCancelled.class, b );
			}
			else if( newStatus.indicatesPaymentProcessed() )
			{
				Bundle b = new Bundle();
				b.putInt( "cost-wait-time", journey.getFinalCostWaitTime() );
				b.putInt( "cost-total", journey.getFinalCostTotal() );
				b.putInt( "cost-parking", journey.getFinalCostParking() );
				b.putInt( "cost-blackcab", journey.getBlackcabPrice() );
				fireFullScreenAlert( GlobalAlertJourneyComplete.class, b );
			}
		}
		// Updated even when no alert fired or the status is null, so the next comparison uses the
		// latest poll.
		this.lastStatus = newStatus;
	}
	
	private void fireFullScreenAlert( Class<?> clazz, Bundle extras )
	{
		Intent i = new Intent( context, clazz );
		// SINGLE_TOP makes a repeated alert reuse an alert activity already on top instead of
		// stacking another copy.
		i.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		if( extras!=null )
		{
			i.putExtras( extras );
		}
		BaseActivity baseActivity = getForegroundActivity();
		if( baseActivity!=null )
		{
			// With no resumed activity the alert is dropped, not queued.
			baseActivity.launchFullScreenDialog( i );
		}
	}

	private class UpdateThread extends Thread
	{
		/**
		 * True when this thread resumes polling for a journey loaded from storage.
		 */
		private boolean isRestored;
		/**
		 * Set only by abort; shouldFinish and checkPause read it under this thread's monitor.
		 */
		private boolean shutDown;
		/**
		 * Start of the latest checkPause; suppressAlert measures the pause from it.
		 */
		private long timePaused;

		public UpdateThread( boolean isRestored )
		{
			super();
		
			// Persist the journey immediately so polling can be restored later
			PersistedJourney.persistJourney( context, journey );
			
			this.isRestored = isRestored;
			// Resets the poller's lastStatus so a restarted thread compares against the journey's
			// current status.
			lastStatus = journey.getStatus();
		}
		
		private synchronized void checkPause( boolean isFirstRun, boolean isRestoredHere )
		{
			boolean waitForPollTime = true;
			if( isRestoredHere && isFirstRun )
			{
				waitForPollTime = false;
			}
			timePaused = System.currentTimeMillis();
			try
			{
				do
				{
					if( !hasForegroundActivity() && !shutDown )
					{
						// wait(0) blocks until notify. The method is synchronized on this thread,
						// so waiting releases the monitor that wakeUp and abort take.
						wait( 0 );
					}
					// With an activity present this waits the rest of the poll period counted from
					// timePaused; with a 10000 ms rate after 4000 ms parked, it waits 6000 ms
					// more. A wakeUp ends the wait early, and the loop then exits if an activity
					// is still registered.
					if( waitForPollTime && hasForegroundActivity() )
					{
						long currentTime = System.currentTimeMillis();
						long timeElapsed = currentTime - timePaused;
						if( JOB_IN_PROGRESS_POLL_RATE_MILLIS - timeElapsed > 0 )
						{
							wait( JOB_IN_PROGRESS_POLL_RATE_MILLIS - timeElapsed );
						}
					}
				}
				while( !hasForegroundActivity() && !shutDown );
			} catch (Exception e ) {}			
		}
		public synchronized void abort()
		{
			// The guard lets run call abort again after an earlier abort without repeating the
			// clear.
			if( !shutDown )
			{
				shutDown = true;
				// Wakes a wait in checkPause, so the thread ends instead of staying parked.
				notify();
				PersistedJourney.clear( context ); 
				// Calls the poller's onStop, which aborts whatever thread updateThread now
				// references; for this thread the guard above returns at once.
				onStop();
			}
		}
		
		@Override
		public void run()
		{
			boolean isFirstRun = true;
			boolean suppressAlert = false;
			
			// The shouldFinish checks after each blocking request keep a journey that finished
			// meanwhile from being written; abort then continue ends the loop at this test.
			while( !shouldFinish() )
			{
				checkPause( isFirstRun, isRestored );
				// OR-ed in so a suppression survives rounds that skip the alert check, after a
				// failed request or with no activity, until an alert check consumes it.
				suppressAlert |= suppressAlert(isFirstRun,isRestored,timePaused);
				isFirstRun = false;
				
				if( shouldFinish() )
				{
					abort();
					continue;
				}
				
				ApiRequest<JobResponse> jobUpdateReq = api.newCurrentJobReq( journey );
				ApiResponse<JobResponse> jobUpdateRes = jobUpdateReq.execute();
				if( jobUpdateRes!=null && !jobUpdateRes.hasError() )
				{
					ApiRequest<DriverDetails> currentDriverReq = api.newCurrentDriverReq();
					ApiResponse<DriverDetails> getCurrentDriverRes = currentDriverReq.execute();
					if( shouldFinish() )
					{
						abort();
						continue;
					}
					if( hasForegroundActivity() )
					{
						JobResponse newJob = jobUpdateRes.getResponseObject();
						// A different job id means the stored directions belong to the old job, so
						// they are dropped and can be fetched again.
						if( hasJobIdChanged(newJob,journey) )
						{
							journey.setLatestDirections( null );
							journey.setInTaxiDirections( null );
							journey.setPickUpDirections( null );
						}
						journey.setBookedJobResponse( jobUpdateRes.getResponseObject() );
						if( getCurrentDriverRes!=null && !getCurrentDriverRes.hasError() )
						{
							journey.setDriver( getCurrentDriverRes.getResponseObject() );
						}
						// hasChanged limits saves to rounds where the journey actually changed.
						if( journey.hasChanged() )
						{
							PersistedJourney.persistJourney( context, journey );
						}
						checkShowJourneyAlert( journey, suppressAlert );
						suppressAlert = false;
				
						if( isBookedJourneyComplete(journey) )
						{
							// Aborting first clears the persisted copy before the journey itself
							// is cleared.
							abort();
							if( journey.getStatus()==JobStatus.CANCELLED_BY_DRIVER 
									|| journey.getStatus()==JobStatus.CANCELLED_BY_ADMIN )
							{
								// A cancelled job gets clear(false) and the NEW_MODIFYING edit
								// state; any other ending calls clear().
								journey.clear( false );
								journey.setEditState( Journey.EditState.NEW_MODIFYING );
							}
							else
							{
								journey.clear();
							}
							journey.notifyObservers();
						}
						else
						{
							// Refresh any missing or stale directions
							ApiResponse<GoogleDirections> journeyDirs = null;
							ApiResponse<GoogleDirections> pickUpDirs = null;
							ApiResponse<GoogleDirections> inTaxiDirs = null;
							
							if( journeyDirectionsNeedUpdating(journey) )
							{
								ApiRequest<GoogleDirections> journeyDirectionsRequest = api.newJourneyDirectionsReq( journey );
								journeyDirs = journeyDirectionsRequest.execute();
							}
							if( pickUpDirectionsNeedUpdating(journey) )
							{
								ApiRequest<GoogleDirections> pickUpDirectionsRequest = api.newPickUpDirectionsReq( journey );
								pickUpDirs = pickUpDirectionsRequest.execute();
							}
							if( inTaxiDirectionsNeedUpdating(journey) )
							{
								ApiRequest<GoogleDirections> inTaxiDirectionsRequest = api.newInTaxiDirectionsReq( journey );
								inTaxiDirs = inTaxiDirectionsRequest.execute();
							}
							// Checked after the direction requests and before their results are
							// written.
							if( shouldFinish() )
							{
								abort();
								continue;
							}
							if( journeyDirs!=null && !journeyDirs.hasError() )
							{
								journey.setLatestDirections( journeyDirs.getResponseObject() );
							}
							if( pickUpDirs!=null && !pickUpDirs.hasError() )
							{
								journey.setPickUpDirections( pickUpDirs.getResponseObject() );
							}
							if( inTaxiDirs!=null && !inTaxiDirs.hasError() )
							{
								journey.setInTaxiDirections( inTaxiDirs.getResponseObject() );
							}
							if( journey.hasChanged() )
							{
								PersistedJourney.persistJourney( context, journey );
							}
						
							// Ask for blackcab price if not yet known
							ApiRequest<Integer> blackCabPriceReq = api.newBlackcabPriceReq( journey );
							ApiResponse<Integer> blackCabPriceRes = null;
							// -1 marks the price as not yet known; the request is built every
							// round but executed only in that case.
							if( journey.getBlackcabPrice() == -1 )
							{
								blackCabPriceRes = blackCabPriceReq.execute();
							}
							if( shouldFinish() )
							{
								abort();
								continue;
							}
							if( blackCabPriceRes!=null && !blackCabPriceRes.hasError() )
							{
								journey.setBlackcabPrice( blackCabPriceRes.getResponseObject() );
							}
							if( journey.hasChanged() )
							{
								PersistedJourney.persistJourney( context, journey );
							}
					
							// Observers are notified on every round that reaches here, even when
							// nothing changed.
							journey.notifyObservers();
						}
					}
				}
			}
		}
		
		private synchronized boolean shouldFinish()
		{
			return shutDown || !journey.isBooked();
		}
		
	    private boolean suppressAlert(boolean isFirstRun,boolean isRestored,long timePaused)
	    {
	    	// Suppressed on a restored thread's first round, otherwise only when the pause
	    	// exceeded SUPPRESS_ALERT_PERIOD; with a 30000 ms period, a 45000 ms pause suppresses
	    	// and a 10000 ms one does not.
	    	boolean suppressAlert = true;
	    	if( !isFirstRun || !isRestored )
	    	{
	    		long currentTime = System.currentTimeMillis();
	    		if( (currentTime - timePaused) <= SUPPRESS_ALERT_PERIOD )
	    		{
	    			suppressAlert = false;
	    		}
	    	}
	    	return suppressAlert;
	    }

		private boolean hasJobIdChanged( JobResponse newJob, Journey journey )
		{
			String oldJobId = journey.getBookedJobId();
			// Only a booked journey can count as changed; ids are compared with equals.
			return journey.isBooked() && !oldJobId.equals(newJob.getJobId());
		}
		
		private boolean journeyDirectionsNeedUpdating( Journey journey )
		{
			// Route directions are fetched when missing and kept until cleared, with no age check.
			return journey.getLastDirections()==null;
		}
	
		private boolean pickUpDirectionsNeedUpdating( Journey journey )
		{
			boolean result = false;
			GoogleDirections pickUpDirs = journey.getPickUpDirections();
			long currentTime = System.currentTimeMillis();
			// Pick-up directions are wanted only while a driver is allocated, and are fetched
			// again when missing or older than one minute.
			if( journey.getStatus()==JobStatus.DRIVER_ALLOCATED && (pickUpDirs==null || currentTime-pickUpDirs.getTimeCreated()>DateUtils.MINUTE_IN_MILLIS ) )
			{
				result = true;
			}
			return result;
		}

		private boolean inTaxiDirectionsNeedUpdating( Journey journey )
		{
			boolean result = false;
			GoogleDirections inTaxiDirs = journey.getInTaxiDirections();
			JobStatus status = journey.getStatus();
			if( status!=null  )
			{
				long curTime = System.currentTimeMillis();
				// In-taxi directions are wanted once the driver has arrived or the passenger is on
				// board, under the same one-minute age rule.
				if( 
						( status==JobStatus.DRIVER_ARRIVED || status.indicatesPassengerOnBoard() )
						&&
						( inTaxiDirs==null || ( curTime - inTaxiDirs.getTimeCreated() > DateUtils.MINUTE_IN_MILLIS ) )
					)
				{
					result = true;
				}
			}
			return result;
		}

		public void wakeUp()
        {
			// Holding the thread's monitor pairs this notify with the waits in checkPause; calling
			// notify without it would throw IllegalMonitorStateException.
			synchronized( this )
			{
				this.notify();
			}
        }
	};
}
