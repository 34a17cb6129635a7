/*
 * Shared base for screens that ask the server to text a verification code to a mobile number.
 * registerForSms runs a background request with the number and email, showing a progress dialog
 * and closing the keyboard meanwhile. When the server reports the number is free, the subclass's
 * onSmsSent gets the number and the caller's request code; otherwise the error goes to
 * formManager, which subclasses must wire to their info view. The api field is only set in
 * onCreate, so registerForSms must not run before it.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.view.widget.SoftKeyboardUtil;

public abstract class ValidateBaseActivity extends BaseActivity {

	protected FormManager formManager = new FormManager();
	private PassengerApi api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BouncePassenger bounce = (BouncePassenger) getApplication();
		api = bounce.getPassengerApi();
	}
	
	/** When validation succeeds, the SMS was sent. */
	public abstract void onSmsSent(String mobile, int requestCode);

	/** Task to register the user for an SMS code. */
	private class ValidateTask extends ApiTask<String, Boolean> {

		private ProgressDialog dialog = new ProgressDialog(ValidateBaseActivity.this);
		private int code;

		public ValidateTask(int requestCode) {
			code = requestCode;
		}

		@Override
		protected void onPreExecute(String... params) {
			super.onPreExecute(params);
			dialog.setMessage(getString(R.string.progress_validating));
			dialog.show();
			SoftKeyboardUtil.close(ValidateBaseActivity.this);
		}

		@Override
		protected ApiRequest<Boolean> getRequest(PassengerApi api,
				String... params) {
			return api.newPostValidationReq(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ApiResponse<Boolean> result, String... params) {
			dialog.dismiss();
			// A true response object means the account already exists; only false goes on to
			// onSmsSent, with params[0] being the mobile given to execute.
			if (result.hasError() == false) {
				boolean isAlreadyRegistered = result.getResponseObject();
				if (isAlreadyRegistered) {
					// check if user is already registered
					formManager.setErrorText(R.string.info_error_account_already_exists);
				} else {
					onSmsSent(params[0], code);
				}
			} else {
				formManager.setErrorText(R.string.info_error_failed_to_validate, result.getErrorMessage());
			}
		}
	}

	/**
	 * Registers the given mobile number for an SMS code.
	 */
	protected void registerForSms(String mobile, String email, int requestCode) {
		ValidateTask task = new ValidateTask(requestCode);
		task.execute(api, mobile, email);
	}
}
