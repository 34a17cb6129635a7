/*
 * A full-screen screen shown while the driver waits at pickup, with the driver's name and a
 * countdown of the remaining wait time on a TickerView. It observes the shared Journey and
 * finishes once the status is no longer DRIVER_ARRIVED. A background thread polls the remaining
 * time every 50 ms and posts a minute/second update to the main thread each time the second
 * changes. onDestroy stops that thread and removes the observer.
 */
package com.jalralia.view.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.view.activity.BaseActivity;
import com.jalralia.view.widget.TickerView;

import java.util.Observable;
import java.util.Observer;

public class GlobalAlertDriverArrived extends BaseActivity implements Observer {

	private TickerView ticker;
	private TextView driverName;

	private Journey journey;

	private UpdateTimeThread updateThread;
	
	private String driverNameString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_driver_arrived);

		ticker = (TickerView) findViewById(R.id.tickerView);
		driverName = (TextView) findViewById(R.id.driver_name);
		
		BouncePassenger bounce = (BouncePassenger) getApplicationContext();
		journey = bounce.getJourney();
		// Registered before the first status check below, so a change made after onCreate is still
		// caught by update.
		journey.addObserver(this);

		// The constructor paints the first value on this thread, and the loop then refreshes it in
		// the background.
		updateThread = new UpdateTimeThread(journey);
		updateThread.start();
		
		driverNameString = journey.getDriver().getName();

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		driverName.setText(getResources().getString(R.string.dialog_car_arrived_driver_name, driverNameString));
		
		// The status may already have moved on before this screen opened, in which case it closes
		// at once.
		checkWaitingOver(journey);

	}

	@Override
	public void update(Observable observable, Object data) {
		// update runs on whichever thread notified the journey, so the check and any finish are
		// posted to the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				checkWaitingOver(journey);
			}});
	}

	private void checkWaitingOver(Journey journey) {
		// The isFinishing test stops finish from being called twice when several notifications
		// arrive.
		if (journey.getStatus() != JobStatus.DRIVER_ARRIVED && !this.isFinishing()) {
			// Driver booked into a new job - don't need to be here any more
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the cancel flag ends the loop at its next check and makes any update already
		// posted skip the ticker.
		updateThread.cancel();
		journey.deleteObserver(this);
	}

	private class UpdateTimeThread extends Thread {
		private Journey journey;
		/**
		 * Volatile because the main thread writes it and the polling thread reads it.
		 */
		private volatile boolean cancel;

		private int lastSecs;

		public UpdateTimeThread(Journey journey) {
			this.journey = journey;
			// Splits milliseconds into whole minutes and leftover seconds: 125500 ms gives 2
			// minutes and (125500 - 120000) / 1000 = 5 seconds.
			final long millis = journey.getWaitTimeRemainingMillis();
			final int mins = (int) (millis / 60000);
			final int secs = (int) (millis - mins * 60000) / 1000;

			lastSecs = secs;

			// Do the first update immediately, no one likes waiting
			onProgressUpdate(mins, secs);
		}

		private boolean isCancelled() {
			return cancel;
		}

		public void cancel() {
			cancel = true;
		}

		@Override
		public void run() {
			// The loop stops when the journey is no longer booked, when the thread is cancelled,
			// or when the remaining time goes negative.
			while (journey.isBooked() && !isCancelled()) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					// Ignore
				}

				if (!isCancelled()) {
					final long millis = journey.getWaitTimeRemainingMillis();
					final int mins = (int) (millis / 60000);
					final int secs = (int) (millis - (mins * 60000)) / 1000;
					if (millis >= 0) {
						// Polling every 50 ms but posting only when the seconds value changes
						// gives about one UI update per second.
						if (secs != lastSecs) {
							lastSecs = secs;
							
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
								onProgressUpdate(mins, secs);
								}});

						}
					} else {
						// Once the time is negative the countdown stops, and the ticker keeps the
						// last value it showed.
						cancel();
					}
				}

			}

		}

		/**
		 * Runs on the main thread, either directly from the constructor or through a posted
		 * Runnable. progress[0] holds minutes and progress[1] holds seconds.
		 */
		protected void onProgressUpdate(Integer... progress) {
			if (!isCancelled()) {
				ticker.set(progress[0], progress[1], -1);
			}
		}
	}

	@Override
	public boolean isFullScreenDialog() {
		return true;
	}

}
