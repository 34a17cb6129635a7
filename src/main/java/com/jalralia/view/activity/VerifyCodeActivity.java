/*
 * Checks the code texted to the user and completes either a new registration or a number change.
 * Name, mobile, email, password, voucher and the referral flag arrive as extras, and pressing
 * verify sends them with the typed code. On success the account details go into the session, and
 * the password decides the path: with one, an optional voucher is added and card registration
 * follows; without one, the screen just closes. Results from the resend and card screens update
 * the mobile or close this screen, passing ACCOUNT_UPDATED up.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.apache.http.HttpStatus;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.AccountData;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class VerifyCodeActivity extends BaseActivity implements Header.HeaderButtonListener {

	private PassengerApi api;
	private FormManager formManager = new FormManager();
	private EditText textCode;
	private UserSession session;
	private String name;
	private String mobile;
	private String email;
	private String password;
	private String voucher;
	private boolean isReferralCode;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_code);

		name = getIntent().getStringExtra("name");
		mobile = getIntent().getStringExtra("mobile");
		email = getIntent().getStringExtra("email");
		password = getIntent().getStringExtra("password");
		voucher = getIntent().getStringExtra("voucher");
		isReferralCode = getIntent().getBooleanExtra("isReferralCode", false);
		
		BouncePassenger bounce = (BouncePassenger) getApplication();
		api = bounce.getPassengerApi();
		session = bounce.getSession();

		Header header = (Header) findViewById(R.id.header);
		header.setLeftButton(Header.HeaderButton.BUTTON_BACK);
		header.setRightButton(Header.HeaderButton.BUTTON_VERIFY);
		header.setHeaderButtonListener(this);

		textCode = (EditText) findViewById(R.id.editTextCode);
		FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		View next = header.getRightButtonView();
		formManager.setFormInfoTextView(formInfoText);
		formManager.registerRequiredField(next, textCode);
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		// Leaving by back tells the caller the account flow was abandoned.
		setResult(ActivityRes.CREATE_ACCOUNT_ABORTED);
		finish();
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		String code = textCode.getText().toString();
		VerifyTask task = new VerifyTask();
		String validationCode = textCode.getText().toString();
		// getRequest maps params[0] to params[4] to name, mobile, email, the typed code and
		// password, in that order.
		task.execute(api, name, mobile, email, validationCode, password, code);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		SoftKeyboardUtil.close(this);
	}

	/** When view is pressed, allow user to resend code. */
	public void onNotReceivedButtonClick(View view) {
		Intent i = new Intent(this, VerifyResendActivity.class);
		// Forwards every extra received, so the resend screen starts with the same mobile and
		// email; request code 1 is shared with the card screen, so results are told apart by
		// result code and extras.
		i.putExtras(getIntent());
		startActivityForResult(i, 1);
	}

	/** Handles verify task. */
	private class VerifyTask extends ApiTask<String, AccountData> {

		private ProgressDialog dialog = new ProgressDialog(VerifyCodeActivity.this);

		@Override
		protected void onPreExecute(String... params) {
			super.onPreExecute(params);
			dialog.setMessage("Verifying...");
			dialog.show();
			SoftKeyboardUtil.close(VerifyCodeActivity.this);
		}

		@Override
		protected ApiRequest<AccountData> getRequest(PassengerApi api,
				String... params) {
			return api.newValidateReq(params[0], params[1], params[2],
					params[3], params[4]);
		}

		@Override
		protected void onPostExecute(ApiResponse<AccountData> result,
				String... params) {
			dialog.dismiss();
			int serverCode = result.getServerCode();
			// A 400 is checked before the generic error test, so a wrong code gets its own
			// message.
			switch (serverCode) {
					
			case HttpStatus.SC_BAD_REQUEST:
				// Invalid code
				formManager.setErrorText(R.string.dialog_invalid_code, result.getErrorMessage());
				break;
			
			default:
				if (result.hasError() == true) {
					formManager.setErrorText(R.string.dialog_verify_account_failed_msg, result.getErrorMessage());
				} else {
					AccountData data = result.getResponseObject();
					// The result is set before branching, so however this screen later finishes,
					// including after the card screen is aborted, the caller sees ACCOUNT_UPDATED
					// unless it is set again.
					setResult(ActivityRes.ACCOUNT_UPDATED);
					// A null password, as sent by the number-change screen, skips card
					// registration and just stores the account and closes.
					if (password != null) {
						if (voucher != null){
							// The voucher request runs in the background, and the card screen
							// starts without waiting for it.
							AddVoucherTask task = new AddVoucherTask();
							task.execute(getApi(), voucher);
						}
						session.setAccountDetails(data);
						Intent intent = new Intent(VerifyCodeActivity.this,
								RegisterCardActivity.class);
						// The original extras go along with name, mobile and email overwritten by
						// current values, since mobile may have changed through the resend screen.
						intent.putExtras(getIntent());
						intent.putExtra("name", name);
						intent.putExtra("mobile", mobile);
						intent.putExtra("email", email);
						startActivityForResult(intent, 1);
					} else {
						session.setAccountDetails(data);
						finish();
					}
				}
				break;
			}
		}
	}
	
	private class AddVoucherTask extends ApiTask<String, Void>{

		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, String... params) {
			return api.newAddVoucherReq(params[0], isReferralCode);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result from the resend screen carries the mobile the new code went to, and later
		// verify attempts use it.
		if (data != null) {
			if (data.hasExtra("mobile")) {
				mobile = data.getStringExtra("mobile");
			}
		}
		if (resultCode == ActivityRes.REGISTER_CARD_ABORTED) {
			finish();
		}
		if (resultCode == ActivityRes.ACCOUNT_UPDATED) {
			setResult(ActivityRes.ACCOUNT_UPDATED);
			finish();
		}
		// else, user pressed back button in RESEND Code Page
		// let verify code show
	}

}
