/*
 * Collects a new account's name, mobile and email, and checks with the passenger API whether the
 * account already exists before moving to the next registration step. onCreate binds the form,
 * gets the PassengerApi from the application, and ties the body Next button and the header Next
 * view to the three fields through FormManager. A tap on either Next goes through
 * onRegisterButtonClick, which either starts ValidateTask or opens the details form; the task's
 * result leads to onSmsSent, which picks the next activity. Inside a wrapped activity the header
 * shows a cancel button, and an ACCOUNT_UPDATED result from a child activity is passed up before
 * the activity finishes.
 */
package com.jalralia.view.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.view.activity.ActivityRes;
import com.jalralia.view.activity.FormManager;
import com.jalralia.view.activity.LoginActivity;
import com.jalralia.view.activity.RegisterDetailsActivity;
import com.jalralia.view.activity.RegisterPasswordActivity;
import com.jalralia.view.activity.VerifyCodeActivity;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class CreateAccountScreen extends BaseScreenView implements Header.HeaderButtonListener {
	private EditText textName;
	private EditText textMobile;
	private EditText textEmail;
	private Button nextButton;
	private FormManager formManager;
	/**
	 * Taken from the application in onCreate, so registerForSms needs onCreate to have run.
	 */
	private PassengerApi api;

	public CreateAccountScreen(Activity activity) {
		super(activity);
		formManager = new FormManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		BouncePassenger application = (BouncePassenger) getActivity().getApplication();
		api = application.getPassengerApi();

		Header header = (Header) findViewById(R.id.header);
		nextButton = (Button) findViewById(R.id.buttonNext);

		// Inside a wrapped activity the left button is a cancel, which onLeftButtonClick turns
		// into finishing the activity; otherwise it toggles the menu.
		if (isWrappedActivity()) {
			header.setLeftButton(Header.HeaderButton.BUTTON_CANCEL_GREY);
		} else {
			header.setLeftButton(Header.HeaderButton.ICN_MENU);
		}

		header.setRightButton(Header.HeaderButton.BUTTON_NEXT);
		header.setHeaderButtonListener(this);

		findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginButtonClick(v);
			}
		});

		textName = (EditText) findViewById(R.id.editTextName);
		textMobile = (EditText) findViewById(R.id.editTextMobile);
		textEmail = (EditText) findViewById(R.id.editTextEmail);

		FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		View headerNext = header.getRightButtonView();
		formManager.setFormInfoTextView(formInfoText);
		// Each field is registered once for the body button and once for the header's Next view,
		// so both controls are tied to all three fields.
		formManager.registerRequiredField(nextButton, textMobile);
		formManager.registerRequiredField(nextButton, textName);
		formManager.registerRequiredField(nextButton, textEmail);
		formManager.registerRequiredField(headerNext, textMobile);
		formManager.registerRequiredField(headerNext, textName);
		formManager.registerRequiredField(headerNext, textEmail);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRegisterButtonClick();
			}
		});
	}

	@Override
	public void onShow() {
		// Clearing the error and the fields each time the screen is shown means a returning user
		// starts from an empty form.
		formManager.setErrorText(null);
		textName.setText(null);
		textMobile.setText(null);
		textEmail.setText(null);
		super.onShow();
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		if (isWrappedActivity()) {
			getActivity().finish();
		} else {
			toggleMenu();
		}
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		onRegisterButtonClick();
	}

	public void onRegisterButtonClick() {
		String name = textName.getText().toString();
		String mobile = textMobile.getText().toString();
		String email = textEmail.getText().toString();
		// Validation runs only when all three fields are non-empty; otherwise the details activity
		// opens with whatever was typed, plus the extras of this activity's own intent.
		if (name.length() > 0 && mobile.length() > 0 && email.length() > 0) {
			registerForSms(mobile, email, 1);
		} else {
			Intent intent = new Intent(getActivity(), RegisterDetailsActivity.class);
			intent.putExtras(getActivity().getIntent());
			intent.putExtra("name", name);
			intent.putExtra("mobile", mobile);
			intent.putExtra("email", email);
			getActivity().startActivityForResult(intent, 1);
		}
	}

	public void onLoginButtonClick(View view) {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtras(getActivity().getIntent());
		getActivity().startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode,Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// 5700: the wrapped flow was completed or aborted, pass it on
		if (resCode == ActivityRes.ACCOUNT_UPDATED && isWrappedActivity()) {
			getActivity().setResult(ActivityRes.ACCOUNT_UPDATED);
			getActivity().finish();
		}
	}

	public void onSmsSent(String mobile, int code) {
		String name = textName.getText().toString();
		String email = textEmail.getText().toString();
		// Code 0 leads to SMS verification and any other code leads to password registration; for
		// example, onRegisterButtonClick passes 1, so a successful check from there opens
		// RegisterPasswordActivity.
		if (code == 0) {
			Intent intent = new Intent(getActivity(), VerifyCodeActivity.class);
			intent.putExtras(getActivity().getIntent());
			intent.putExtra("name", name);
			intent.putExtra("mobile", mobile);
			intent.putExtra("email", email);
			getActivity().startActivityForResult(intent, 1);
		} else {
			Intent intent = new Intent(getActivity(), RegisterPasswordActivity.class);
			intent.putExtras(getActivity().getIntent());
			intent.putExtra("name", name);
			intent.putExtra("mobile", mobile);
			intent.putExtra("email", email);
			getActivity().startActivityForResult(intent, 1);
		}
	}

	protected void registerForSms(String mobile, String email, int code) {
		// Clears any earlier error before the new check so a stale message does not stay up while
		// validating.
		formManager.setErrorText(null);
		ValidateTask task = new ValidateTask(code);
		// The mobile and email follow the api argument, so in the task params[0] is the mobile and
		// params[1] the email.
		task.execute(api, mobile, email);
	}

	private class ValidateTask extends ApiTask<String, Boolean> {

		/**
		 * Created per task from the current activity; it is shown in onPreExecute and dismissed
		 * first in onPostExecute, whatever the outcome.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());
		private int code;

		public ValidateTask(int code) {
			this.code = code;
		}

		@Override
		protected void onPreExecute(String... params) {
			super.onPreExecute(params);
			dialog.setMessage(getContext().getString(R.string.progress_validating));
			dialog.show();
			SoftKeyboardUtil.close(getActivity());
		}

		@Override
		protected ApiRequest<Boolean> getRequest(PassengerApi api, String... params) {
			return api.newPostValidationReq(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ApiResponse<Boolean> result, String... params) {
			dialog.dismiss();
			if (!result.hasError()) {
				// A true response means the account already exists, so an error is shown instead
				// of continuing; false continues to onSmsSent with the mobile and the task's code.
				boolean isAlreadyRegistered = result.getResponseObject().booleanValue();
				if (isAlreadyRegistered) {
					formManager.setErrorText(R.string.info_error_account_already_exists);
				} else {
					onSmsSent(params[0], code);
				}
			} else {
				// On an API error, the response's error message is passed along with the
				// failed-to-validate text.
				formManager.setErrorText(R.string.info_error_failed_to_validate, result.getErrorMessage());
			}
		}

	}
}
