/*
 * Shows one of four stacked children, a text message or one of three countdown views, according to
 * a journey's state. updateView acts only when the state differs from the one it saw last. Timed
 * states start a background UpdateTimeThread that polls the journey and posts each new minute
 * value to the matching countdown on the main thread. At most one thread runs: every show method
 * cancels the previous one first, and forwardOnDestroy stops the last.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Journey.EditState;
import com.jalralia.model.SearchResult;

public class StatusBar extends FrameLayout {
	
	private TextView statusMessage;
	private StatusBarCountDown pickUpView;
	private StatusBarCountDown waitingTimeView;
	private StatusBarCountDown etaView;

	/**
	 * Last states seen by updateView, so it reacts only when the journey's state changes between
	 * calls.
	 */
	private EditState lastEditState;
	private JobStatus lastJobStatus;

	private UpdateTimeThread updateTimeThread;

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.wgt_status_bar, this);

		statusMessage = (TextView) findViewById(R.id.statusMessage);
		pickUpView = (StatusBarCountDown) findViewById(R.id.statusPickUpView);
		waitingTimeView = (StatusBarCountDown) findViewById(R.id.statusWaitingTimeView);
		etaView = (StatusBarCountDown) findViewById(R.id.statusEtaView);
		showView(null);
	}

	public void updateView(Journey journey) {

		SearchResult result = journey.getLastSearch();

        // For a booked journey the job status decides: an allocated driver shows pick-up time and
        // cost, an arrived driver the waiting time, and a passenger on board the arrival time and
        // cost. Any other status only stops the countdown.
        if (journey.isBooked()) {
			if(lastJobStatus != journey.getStatus()){
				lastJobStatus = journey.getStatus();
				if(lastJobStatus == JobStatus.DRIVER_ALLOCATED){
					showPickUpTimeAndCost(journey, false);
				}else if(lastJobStatus == JobStatus.DRIVER_ARRIVED){
					showWaitingTime(journey);
				}else if(lastJobStatus.indicatesPassengerOnBoard()){
					showEtaTimeAndCost(journey);
				}else{
					cancelUpdateThread();
				}
			}
		} else {
			if (lastEditState != journey.getEditState()) {

				cancelUpdateThread();
				// Coming out of a searching state means a fresh result has just arrived, so the
				// pick-up time rolls up from zero instead of jumping.
				boolean wasSearching = lastEditState == EditState.NEW_SEARCHING
						|| lastEditState == EditState.EDIT_UPDATING;
	
				switch (journey.getEditState()) {
				case NOT_INITIALIZED:
					showBlank();
					break;
				case NEW_SEARCHING:
					showPickUpSearching();
					break;
				case NEW_COMPLETE:
				case NEW_MODIFYING:
					// A new journey shows a time only when it is complete or the user has set the
					// pick-up point, and only if the last search found drivers. Otherwise the
					// no-taxis message or a blank view appears.
					if (journey.hasUserSetFromPoint() || journey.getEditState() == EditState.NEW_COMPLETE) {
						if (result != null && result.getNumDrivers() != 0) {
							showPickUpTimeAndCost(journey, wasSearching);
						} else {
							showNoTaxisMessage();	
						} 
					} else {
						showBlank();
					}
					break;
				case EDIT_MODIFYING:
					showPickUpTimeAndCost(journey, false);
					break;
				case EDIT_UPDATING:
					showPickUpSearching();
					break;
				case EDIT_COMPLETE:
					showPickUpTimeAndCost(journey, wasSearching);
					break;
				}

			}
		}

		// Stored on every call, booked or not, so the next call compares against current values.
		lastEditState = journey.getEditState();
        lastJobStatus = journey.getStatus();
	}

	public void showNoTaxisMessage() {
		showTextMessage(R.string.status_bar_no_taxis);
	}

	public void showAccountLockedMessage() {
		showTextMessage(R.string.status_bar_account_locked);
	}

	private void showTextMessage(int message) {
		cancelUpdateThread();
		statusMessage.setText(message);
		showView(statusMessage);
	}

	private void showPickUpSearching() {
		cancelUpdateThread();
		pickUpView.showSearching();
		showView(pickUpView);
	}

	private void showBlank() {
		cancelUpdateThread();
		pickUpView.showBlank();
		showView(pickUpView);
	}

	private void showPickUpTimeAndCost(Journey journey, boolean rollToTime) {
		cancelUpdateThread();
		updateTimeThread = new UpdateTimeThread(journey, UpdateTimeThread.PICK_UP_TIME, rollToTime);
		updateTimeThread.start();
		showView(pickUpView);
	}

    private void showEtaTimeAndCost(Journey journey) {
        cancelUpdateThread();
        updateTimeThread = new UpdateTimeThread(journey, UpdateTimeThread.ETA_TIME, false);
        updateTimeThread.start();
        showView(etaView);
    }

	public void forwardOnDestroy() {
		cancelUpdateThread();
	}

	/**
	 * Does nothing when no thread is running. A cancelled thread is not interrupted but stops at
	 * its next check.
	 */
	public void cancelUpdateThread() {
		if (updateTimeThread != null) {
			updateTimeThread.cancel();
			updateTimeThread = null;
		}
	}

    public void showWaitingTime(Journey journey) {
        cancelUpdateThread();
        updateTimeThread = new UpdateTimeThread(journey, UpdateTimeThread.WAIT_TIME, false);
        updateTimeThread.start();
        showView(waitingTimeView);
    }

	/**
	 * Hides all four children, then shows the given one; null leaves them all hidden.
	 */
	private void showView(View view) {
		statusMessage.setVisibility(View.INVISIBLE);
		pickUpView.setVisibility(View.INVISIBLE);
        waitingTimeView.setVisibility(View.INVISIBLE);
        etaView.setVisibility(View.INVISIBLE);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private class UpdateTimeThread extends Thread {

        public static final int PICK_UP_TIME = 1;
        public static final int WAIT_TIME = 2;
        public static final int ETA_TIME = 3;

        public int updateType = 0;
        /**
         * Starts at Integer.MAX_VALUE so the first non-negative reading always differs and is
         * published.
         */
        private int lastMins = Integer.MAX_VALUE;

        private boolean cancel;
		private boolean rollToTime;
		private Journey journey;

		public UpdateTimeThread(Journey journey, int updateType, boolean rollToTime) {
			this.journey = journey;
			this.rollToTime = rollToTime;
            this.updateType = updateType;
		}

		private boolean isCancelled() {
			return cancel;
		}

		public void cancel() {
			cancel = true;
		}

		/**
		 * Pick-up and arrival add a minute before flooring, so 90000 ms gives 2 and 0 ms gives 1.
		 * Waiting time floors directly, so 90000 ms gives 1 and -30000 ms gives -1. Unknown types
		 * give -1.
		 */
		private int getMinutesToDisplay(Journey journey){
            float fm;
            switch (updateType) {
                case PICK_UP_TIME:
                    fm = (journey.getMillisUntilPickUp() + 60000) / 60000.00f;
                    return (int) Math.floor(fm);
                case WAIT_TIME:
                    fm = journey.getWaitTimeRemainingMillis() / 60000.00f ;
                    return (int) Math.floor(fm);
                case ETA_TIME:
                    fm = (journey.getMillisUntilDestinationArrival() + 60000) / 60000.00f ;
                    return (int) Math.floor(fm);
                default:
                    return -1;
            }
		}

		@Override
		public void run() {
			int rollTime = 0;
            Interpolator interpolator = new DecelerateInterpolator();
            // The roll lasts 40 ms per minute, so a 5 minute value rolls for 200 ms.
            int timeToRoll = getMinutesToDisplay(journey) * 40;

            long startTime = System.currentTimeMillis();

            // Eases the shown value from 0 up to the current minutes on a decelerating curve,
            // publishing only when the whole number changes.
            if (rollToTime) {
				do {
                    float timePassed = System.currentTimeMillis() - startTime;
                    float inputPercent = Math.min(1, timePassed / timeToRoll);
					int newRollTime = (int)(getMinutesToDisplay(journey) * interpolator.getInterpolation(inputPercent));
					if (newRollTime != rollTime) {
						rollTime = newRollTime;
						publishProgress(rollTime);
					}
					Thread.yield();
				} while (!isCancelled() && rollTime < getMinutesToDisplay(journey));
			}

			// Polls once a second and publishes each new non-negative value. It ends when
			// cancelled, or once a reading of zero or below has been handled.
			while (!isCancelled() && lastMins >= 0) {
				if (!isCancelled()) {
                    int actualTime = getMinutesToDisplay(journey);
                    if (actualTime != lastMins && actualTime >= 0) {
						lastMins = actualTime;
						publishProgress(lastMins);
					}

                    if (actualTime <= 0) {
                        return;
                    }
				}
				try {
					sleep(1000);
				} catch (Exception e) {
					// ignored
				}
			}

		}

		/**
		 * Views are only touched on the main thread. The cancel check repeats there, so a value
		 * queued by a cancelled thread cannot overwrite a newer one.
		 */
		protected void publishProgress(final Integer... values) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (!isCancelled()) {
                        switch (updateType){
                            case PICK_UP_TIME:
                                pickUpView.showTimeAndCost(values[0], journey.getQuote());
                                break;
                            case WAIT_TIME:
                                waitingTimeView.showTime(values[0]);
                                break;
                            case ETA_TIME:
                                etaView.showTimeAndCost(values[0], journey.getQuote());
                                break;
                        }
					}
				}
			});
		}
	}
}
