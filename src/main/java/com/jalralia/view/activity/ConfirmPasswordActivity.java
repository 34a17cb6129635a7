/*
 * Asks the passenger to re-enter the current password before the details editor opens. The
 * header's next button stays disabled while the password field is empty, through the form manager.
 * Pressing it runs a task that sends the typed text as a check-password request. An error response
 * puts its reason in the form info line; success starts EditDetailsActivity and finishes this
 * screen. The soft keyboard is closed when the check starts and whenever the activity pauses.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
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

public class ConfirmPasswordActivity extends BaseActivity implements Header.HeaderButtonListener {

	private PassengerApi api;
	private EditText existingPassword;
	
	protected FormManager formManager = new FormManager();
	private Header header;
	private BouncePassenger bounce;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_password);
        initialUI();
    }
    
    public void initialUI() {
    	bounce = (BouncePassenger)getApplication();
    	api = bounce.getPassengerApi();
    	header = (Header)findViewById(R.id.header);
        header.setRightButton(Header.HeaderButton.BUTTON_NEXT);
        header.setHeaderButtonListener(this);
    	existingPassword = (EditText)findViewById(R.id.existingPassword);
    	// The transformation method on the next line does the masking; the typeface is set
    	// explicitly so the masked field draws in the default face.
    	existingPassword.setTypeface(Typeface.DEFAULT);
		existingPassword.setTransformationMethod(new PasswordTransformationMethod());
		FormInfoTextView infoView = (FormInfoTextView)findViewById(R.id.formInfoText);
		formManager.setFormInfoTextView(infoView);
		// The field is registered against the next button, so the button is disabled while the
		// field is empty and is enabled again once it holds text.
		formManager.registerRequiredField(header.getRightButtonView(), existingPassword);
    }

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) { }

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		String passengerEnteredPassword = existingPassword.getText().toString();
		// The API and the typed password go to the task; getRequest then reads the password back
		// as params[0].
		new ConfirmPasswordTask().execute(api, passengerEnteredPassword);
	}
	
	private class ConfirmPasswordTask extends ApiTask<String, Void> {
		
        /**
         * Each task instance has its own dialog, which is shown in onPreExecute and dismissed at
         * the end of onPostExecute after either outcome.
         */
        private ProgressDialog dialog = new ProgressDialog(ConfirmPasswordActivity.this);
        @Override
        protected void onPreExecute(String ... params) {
            super.onPreExecute(params);
            Resources res = getResources();
            dialog.setMessage(res.getString(R.string.progress_checking));
            dialog.show();
            SoftKeyboardUtil.close(ConfirmPasswordActivity.this);
        }

		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, String ... params) {
			return api.newCheckPasswordReq(params[0]);
		}

		@Override
		protected void onPostExecute(ApiResponse<Void> result, String ... params) {
			if(result.hasError()){
				// When the server supplies a message, the fixed password-error text is shown with
				// that message appended after a dash; otherwise only the fixed text is shown.
				formManager.setErrorText(R.string.info_error_passwords, result.getErrorMessage());
			} else {	
				startActivity(new Intent(ConfirmPasswordActivity.this, EditDetailsActivity.class));
				// Finishing here means that going back from the editor does not return to this
				// password prompt.
				finish();
			}
			dialog.dismiss();
		}
		
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		
		SoftKeyboardUtil.close(this);
	}

}
