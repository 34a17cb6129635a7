/*
 * Asks the server to restore the given journey while a progress dialog is shown, then dismisses
 * the dialog when the result arrives. On success it gets the application's job-in-progress poller
 * and calls restorePolling. On failure it shows an OK/Cancel alert: OK starts a new task of this
 * class with the same context and journey, and Cancel calls onDialogCancel, an empty hook that a
 * subclass can override.
 */
package com.jalralia.view.activity.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.Journey;
import com.jalralia.poller.JobInProgressPoller;
import com.jalralia.view.dialog.AlertDialog;

/**
 * Restores the current job from the server and, on success, resumes job polling.
 *
 */
public class RestoreCurrentJob extends ApiTask<Void, Void> {

	private Context context;
	private Journey journey;
	
	private ProgressDialog dialog;
	
	/**
	 * The dialog is built here so that it already exists when onPreExecute shows it. It ignores
	 * the back key and outside taps, so it stays up until onPostExecute dismisses it.
	 */
	public RestoreCurrentJob(Context context, Journey journey) {
		this.context = context;
		this.journey = journey;
		
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(context.getString(R.string.progress_restoring_job));
	}
	
	@Override
	protected ApiRequest<Void> getRequest(PassengerApi api,
			Void... params) {
		return api.restoreJourneyFromServer(journey);
	}
	
	@Override
	protected void onPreExecute(Void... params) {
		super.onPreExecute(params);
		dialog.show();
	}

	@Override
	protected void onPostExecute(ApiResponse<Void> result, Void... params) {
		dialog.dismiss();
		
		if (result.hasError()) {
			showFailedToRestoreDialog(this.getApi());
		} else {
			// The cast throws ClassCastException unless the application object is a
			// BouncePassenger.
			BouncePassenger app = (BouncePassenger)context.getApplicationContext();
			JobInProgressPoller poller = app.getJobInProgressPoller();
			poller.restorePolling();
		}
	}
	
	private void showFailedToRestoreDialog(final PassengerApi api) {
		final AlertDialog dialog = new AlertDialog(context);
		dialog.setTitle(R.string.dialog_failed_to_restore_job_title);
		dialog.setMessage(R.string.dialog_failed_to_restore_job_msg);
		dialog.setButton1(R.string.dialog_button_ok, new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				onDialogRetry(getApi());
			}
		});
		dialog.setButton2(R.string.dialog_button_cancel, new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				onDialogCancel();
			}
		});
		dialog.show();		
	}
	
	protected void onDialogRetry(PassengerApi api) {
		RestoreCurrentJob task = new RestoreCurrentJob(context, journey);
		task.execute(api);
	}
	
	protected void onDialogCancel() {
	}	
}
