/*
 * A full-screen end-of-journey screen that shows the costs passed as intent extras, lets the
 * passenger rate the driver and offers contact by email. OK clears the shared Journey, notifies
 * its observers, sends a rating only if the user touched the stars, then opens ThanksActivity with
 * the same extras and finishes. Back is swallowed, so OK is the only way out.
 */
package com.jalralia.view.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.Journey;
import com.jalralia.utils.GlobalUtil;
import com.jalralia.view.activity.BaseActivity;
import com.jalralia.view.activity.ThanksActivity;
import com.jalralia.view.widget.StringFormatters;

public class GlobalAlertJourneyComplete extends BaseActivity implements
		RatingBar.OnRatingBarChangeListener, View.OnClickListener {

	private RatingBar ratingBar;
	private Journey journey;
	private PassengerApi api;
	private TextView ratingLabel;
	private String[] labels;
	private TextView totalCostLarge;
	private TextView totalFare;
	private TextView waitTimeCost;
	private TextView emailUs;
	/**
	 * Stays false until a user-made rating change, which keeps the initial programmatic zero from
	 * being sent as a rating.
	 */
	private boolean hasUserTappedStar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_journey_complete);

		BouncePassenger bounce = (BouncePassenger) getApplication();
		journey = bounce.getJourney();
		api = bounce.getPassengerApi();
		PassengerApi.etaAskCount = 0;

		findViewById(R.id.okButton).setOnClickListener(GlobalAlertJourneyComplete.this);

		ratingLabel = (TextView) findViewById(R.id.ratingLabel);
		labels = getResources().getStringArray(R.array.rating_labels);

		totalFare = (TextView) findViewById(R.id.totalFare);
		waitTimeCost = (TextView) findViewById(R.id.waitTimeCost);
		emailUs = (TextView) findViewById(R.id.contactUsByEmail);

		emailUs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String emailAddress = getString(R.string.dialog_journey_complete_email_address);
				GlobalUtil.sendEmail(
						GlobalAlertJourneyComplete.this,
						emailAddress,
						false,
						null);

			}
		});

		totalCostLarge = (TextView) findViewById(R.id.totalCostLarge);

		Intent intent = getIntent();
		// Missing extras default to 0.
		final int finalCostWaitTime = intent.getIntExtra("cost-wait-time", 0);
		final int finalCostTotal = intent.getIntExtra("cost-total", 0);
		intent.getIntExtra("cost-parking", 0);

		waitTimeCost.setText(StringFormatters.formatCurrency(finalCostWaitTime, true));
		// The fare line is the total minus the waiting charge: a total of 1500 with a waiting
		// charge of 300 shows 1200.
		totalFare.setText(StringFormatters.formatCurrency(finalCostTotal - finalCostWaitTime, true));
		totalCostLarge.setText(StringFormatters.formatCurrency(finalCostTotal, true));

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(this);

		ratingLabel.setText(R.string.rating_label_tap_to_rate);

		// start with 0 stars
		ratingBar.setRating(0);
	}

	@Override
	public void onClick(View v) {

		// The journey is cleared before observers are notified, so any observer that reacts sees
		// the emptied state.
		journey.clear();
		journey.notifyObservers();
		
		if(hasUserTappedStar) {
			// Send rating
			RateDriverTask task = new RateDriverTask();
			// The float rating is truncated to whole stars, so 3.5 is sent as 3.
			task.execute(api, (int) ratingBar.getRating());
		}
		// Open thanks activity
		Intent intent = new Intent(this, ThanksActivity.class);
		// Passes this screen's extras, including the costs, on to the thanks screen.
		intent.putExtras(getIntent());
		startActivity(intent);
		// Finishing removes this screen from the back stack, so back from ThanksActivity does not
		// return to it.
		finish();

	}

	/**
	 * Supplies the rate-driver request to ApiTask. params[0] is the star count passed to execute.
	 */
	private class RateDriverTask extends ApiTask<Integer, Void> {

		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, Integer... params) {
			return api.newRateDriverReq(params[0]);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// disable back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key so the screen can't be left without pressing
			// OK.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Changes made in code, such as the initial setRating(0), put the prompt label back.
		if (!fromUser) {
			// reset to tap to rate
			ratingLabel.setText(R.string.rating_label_tap_to_rate);
		}
		else {
			hasUserTappedStar = true;
			// Indexes the label array by whole stars, so 4.0 picks labels[4] and 2.5 picks
			// labels[2]. The rating_labels array therefore needs an entry for every count up to
			// the bar's maximum.
			ratingLabel.setText(labels[(int) rating]);
		}

	}

	@Override
	public boolean isFullScreenDialog() {
		return true;
	}

}
