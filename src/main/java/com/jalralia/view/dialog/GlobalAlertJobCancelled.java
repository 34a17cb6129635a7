/*
 * A full-screen notice that a job was cancelled. The "cancelled-status" intent extra chooses the
 * wording: CANCELLED_BY_ADMIN gets the admin title and message, and every other value gets the
 * driver wording. OK closes the screen.
 */
package com.jalralia.view.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.model.JobStatus;
import com.jalralia.view.activity.BaseActivity;

public class GlobalAlertJobCancelled extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final JobStatus cancelledStatus = (JobStatus) getIntent().getSerializableExtra("cancelled-status");

		setContentView(R.layout.dialog_job_cancelled);

		TextView title = (TextView) findViewById(R.id.cancelledTitle);
		TextView message = (TextView) findViewById(R.id.cancelledMessage);

		// A missing extra arrives as null and so falls into the driver-cancelled branch.
		if (cancelledStatus == JobStatus.CANCELLED_BY_ADMIN) {
			title.setText(R.string.dialog_admin_cancelled_title);
			message.setText(R.string.dialog_admin_cancelled_message);
		}
		else {
			title.setText(R.string.dialog_driver_cancelled_title);
			message.setText(R.string.dialog_driver_cancelled_message);
		}

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});


	}

	@Override
	public boolean isFullScreenDialog() {
		return true;
	}
	
	

}
