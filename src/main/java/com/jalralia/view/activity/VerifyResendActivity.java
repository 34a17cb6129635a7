/*
 * Lets the user correct the mobile number and request a new verification code. The number field
 * starts with the mobile extra, and pressing send posts the edited number with the email extra,
 * using the same validation request as registration. On success the screen finishes with RESULT_OK
 * and the number in a mobile extra, which the verify screen picks up; pressing back finishes with
 * no result set, leaving the verify screen as it was.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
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

public class VerifyResendActivity extends BaseActivity implements Header.HeaderButtonListener {

	private PassengerApi api;
	private FormManager formManager = new FormManager();
	private EditText textMobile;
	private String mobile;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_resend);

		mobile = getIntent().getStringExtra("mobile");
		email = getIntent().getStringExtra("email");
		BouncePassenger bounce = (BouncePassenger) getApplication();
		api = bounce.getPassengerApi();

		Header header = (Header) findViewById(R.id.header);
		header.setLeftButton(Header.HeaderButton.BUTTON_BACK_TO_VERIFY);
		header.setRightButton(Header.HeaderButton.BUTTON_SEND);
		header.setHeaderButtonListener(this);

		textMobile = (EditText) findViewById(R.id.editTextMobile);
		textMobile.setText(mobile);
		FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		View next = header.getRightButtonView();
		formManager.setFormInfoTextView(formInfoText);
		formManager.registerRequiredField(next, textMobile);
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		finish();
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		// This local shadows the mobile field, so the number sent is whatever is typed now, not
		// the original extra.
		String mobile = textMobile.getText().toString();
		ResendTask task = new ResendTask();
		task.execute(api, mobile, email);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SoftKeyboardUtil.close(this);
	}

	private class ResendTask extends ApiTask<String, Boolean> {

		private ProgressDialog dialog = new ProgressDialog(VerifyResendActivity.this);

		@Override
		protected void onPreExecute(String... params) {
			super.onPreExecute(params);
			Resources res = getResources();
			dialog.setMessage(res.getString(R.string.progress_resending));
			dialog.show();
			SoftKeyboardUtil.close(VerifyResendActivity.this);
		}

		@Override
		protected ApiRequest<Boolean> getRequest(PassengerApi api, String... params) {
			return api.newPostValidationReq(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ApiResponse<Boolean> result, String... params) {
			dialog.dismiss();
			if (result.hasError()) {
				formManager.setErrorText(R.string.dialog_verify_account_failed_msg, result.getErrorMessage());
			} else {
				// A true response means the number already belongs to an account, so the screen
				// stays open with an error instead of returning.
				boolean accountAlreadyExists = result.getResponseObject();
				if (accountAlreadyExists) {
					formManager.setErrorText(R.string.info_error_account_already_exists);
				} else {
					Intent i = new Intent();
					// params[0] is the typed mobile given to execute, returned so the caller
					// verifies against the number the code actually went to.
					i.putExtra("mobile", params[0]);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		}
	}

}
