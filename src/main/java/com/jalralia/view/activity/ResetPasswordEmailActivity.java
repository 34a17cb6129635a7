/*
 * Collects an email and a mobile number and, when the header's confirm button is pressed, sends
 * both as a forgot-password request through the passenger API on a background ApiTask. On success
 * it opens ResetPasswordCodeActivity with the two values as extras. When that screen returns
 * ActivityRes.PASSWORD_RESET, this activity passes the same result to its caller and closes.
 * FormManager holds both inputs as required fields tied to the confirm button view and shows the
 * request's error text on failure.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class ResetPasswordEmailActivity extends BaseActivity implements Header.HeaderButtonListener {

	private EditText textEmail, textMobile;
	private FormManager formManager = new FormManager();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_email);
		
		Header header = (Header) findViewById(R.id.header);
		header.setRightButton(Header.HeaderButton.BUTTON_CONFIRM);
		header.setHeaderButtonListener(this);
		
		textEmail = (EditText) findViewById(R.id.emailInput);
		textMobile = (EditText) findViewById(R.id.mobileInput);
		
		FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		View next = header.getRightButtonView();
		this.formManager.setFormInfoTextView(formInfoText);
		// Both inputs are registered against the same header button view, so the form treats them
		// as one pair of required fields for that button.
		this.formManager.registerRequiredField(next, textEmail);
		this.formManager.registerRequiredField(next, textMobile);
	}

	@Override
    protected void onPause() {
	    super.onPause();
	    SoftKeyboardUtil.close(this);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only PASSWORD_RESET is forwarded, whatever the request code. Any other result, such as
		// backing out of the code screen, leaves the user here to try again.
		if (resultCode == ActivityRes.PASSWORD_RESET) {
			this.setResult(resultCode);
			this.finish();
		}
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		// The API object comes from the application, so this request shares the app-wide
		// PassengerApi instance.
		BouncePassenger bounce = (BouncePassenger) getApplication();
		PassengerApi api = bounce.getPassengerApi();
		RequestCodeTask codeTask = new RequestCodeTask();
		
		String email = textEmail.getText().toString();
		String mobile = textMobile.getText().toString();
		
		// Parameter order is a contract: email is index 0 and mobile is index 1, read that way by
		// both getRequest and onPostExecute.
		codeTask.execute(api, email, mobile);
	}

	/**
	 * Shows a progress dialog before the call, builds the forgot-password request from the params,
	 * and handles the Void response on completion.
	 */
	private class RequestCodeTask extends ApiTask<String, Void> {

		private ProgressDialog dialog;

		public RequestCodeTask() {
			// The dialog is bound to the activity at construction, so a fresh task is built for
			// every confirm click.
			this.dialog = new ProgressDialog(ResetPasswordEmailActivity.this);
		}

		@Override
		protected void onPreExecute(String... params) {
			super.onPreExecute(params);
			dialog.setMessage(getString(R.string.progress_request_reset_code));
			dialog.show();
			SoftKeyboardUtil.close(ResetPasswordEmailActivity.this);
		}
		
		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, String... params) {
			return api.newForgotPasswordReq(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ApiResponse<Void> result, String... params) {
			// The dialog is dismissed before branching, so both the success and error paths clear
			// it.
			dialog.dismiss();
			if (!result.hasError()) {
				// Clears any earlier error text before leaving this screen.
				formManager.setInfoText(null);
				Intent intent = new Intent(ResetPasswordEmailActivity.this, ResetPasswordCodeActivity.class);
				intent.putExtra("email", params[0]);
				intent.putExtra("mobile", params[1]);
				// The request code 1 is never checked in onActivityResult; only the result code
				// decides what happens.
				startActivityForResult(intent, 1);
			} else {
				formManager.setErrorText(R.string.info_error_failed_to_validate, result.getErrorMessage());
			}
		}
	}
}
