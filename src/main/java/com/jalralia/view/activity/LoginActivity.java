/*
 * Signs a passenger in with email and password. The login button stays disabled until both fields
 * hold text. A successful login fills the shared session, starts loading recent places, and then
 * either restores a job in progress or reports ACCOUNT_UPDATED and closes. The forgot-password
 * link opens the reset screen for a result, and a PASSWORD_RESET result closes this screen as
 * well. Errors appear in the form info line and leave the screen open.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.AccountData;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.Journey;
import com.jalralia.model.UserSession;
import com.jalralia.view.activity.tasks.RecentPlacesTask;
import com.jalralia.view.activity.tasks.RestoreCurrentJob;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class LoginActivity extends BaseActivity implements Header.HeaderButtonListener {

	private PassengerApi api;
	private EditText textEmail;
	private EditText textPass;
	private TextView forgotPassword;

	private UserSession session;
	private Journey journey;
	private FormManager formManager = new FormManager();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scn_login);
		final BouncePassenger bounce = (BouncePassenger)getApplication();
		api = bounce.getPassengerApi();
		session = bounce.getSession();
		journey = bounce.getJourney();
		Header header = (Header)findViewById(R.id.header);
		header.setRightButton(Header.HeaderButton.BUTTON_LOGIN);
		header.setHeaderButtonListener(this);
		textEmail = (EditText)findViewById(R.id.editTextEmail);
		textPass = (EditText)findViewById(R.id.editTextPassword);
		textPass.setTypeface(Typeface.DEFAULT);
		textPass.setTransformationMethod(new PasswordTransformationMethod());
		forgotPassword = (TextView)findViewById(R.id.forgot_password);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is never checked in onActivityResult; only the result code
				// decides what happens there.
				startActivityForResult(
						new Intent(LoginActivity.this, ResetPasswordEmailActivity.class), 1);
			}
		});
		
		FormInfoTextView formInfoText = (FormInfoTextView)findViewById(R.id.formInfoText);
		View next = header.getRightButtonView();
		formManager.setFormInfoTextView(formInfoText);
		formManager.registerRequiredField(next, textEmail);
		// Both fields are registered against the same button, so it is enabled only when the email
		// and the password each hold text.
		formManager.registerRequiredField(next, textPass);
		
		//hide the setup account button.
		findViewById(R.id.buttonSetupAccount).setVisibility(View.GONE);
	}
	
	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		finish();
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		LoginTask task = new LoginTask();
		// The arguments go in the order email, then password, to match params[0] and params[1] in
		// getRequest.
		task.execute(api, textEmail.getText().toString(), textPass.getText().toString());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the reset screen, leaves the login screen open.
		if(resultCode==ActivityRes.PASSWORD_RESET){
			finish();
		}
	}
	
	private class LoginTask extends ApiTask<String, AccountData> {
		
		private ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
		@Override
		protected void onPreExecute(String ... params) {
			super.onPreExecute(params);
			Resources res = getResources();
			dialog.setMessage(res.getString(R.string.progress_logging_in));
			dialog.show();
			SoftKeyboardUtil.close(LoginActivity.this);
		}

		@Override
		protected ApiRequest<AccountData> getRequest(PassengerApi api, String ... params) {
			return api.newLoginReq(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ApiResponse<AccountData> result,
				String ... params) {
			dialog.dismiss();
			if(result.hasError()){
				// Here the server message is shown on its own, without a fixed prefix text.
				formManager.setErrorText(result.getErrorMessage());
			} else {
				AccountData data = result.getResponseObject();
				// The session must be filled first, because loadAsyncData and hasCurrentJobId both
				// read it.
				session.setAccountDetails(data);
				loadAsyncData();
				// When the account carries a current job id, the screen stays open until the
				// restore task finishes; otherwise it closes at once.
				if(session.hasCurrentJobId()){
					RestoreCurrentJob restore = new CustomRestoreTask(LoginActivity.this, journey);
					restore.execute(getApi());
				} else {
					setResult(ActivityRes.ACCOUNT_UPDATED);
					finish();
				}
			}
		}
		
	}
	
	private class CustomRestoreTask extends RestoreCurrentJob{
		
		public CustomRestoreTask(Context context, Journey journey) {
			super(context, journey);
		}

		@Override
		protected void onPostExecute(ApiResponse<Void> result, Void... params) {
			super.onPostExecute(result, params);
			// If the restore fails, this screen does not finish, although the session already
			// holds the signed-in account.
			if(!result.hasError()){
				setResult(ActivityRes.ACCOUNT_UPDATED);
				finish();
			}
		}
		
	}
	
	private void loadAsyncData(){
		// The task is started and not waited on, so login continues whether or not the recent
		// places load.
		RecentPlacesTask task = new RecentPlacesTask(session);
		task.execute(api);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SoftKeyboardUtil.close(this);
	}

}
