/*
 * Finishes a password reset: the user enters the reset code and the new password twice, and these
 * are sent with the email and mobile from the intent. Confirm first checks locally that the
 * passwords match and have at least 6 characters, then runs ResetPasswordTask. On success the
 * session takes the returned account data, RecentPlacesTask runs with that session, the fields are
 * locked, and the button becomes Done, which returns PASSWORD_RESET.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.AccountData;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;
import com.jalralia.view.activity.tasks.RecentPlacesTask;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class ResetPasswordCodeActivity extends BaseActivity implements HeaderButtonListener
{
    private EditText resetCode;
    private EditText newPassword;
    private EditText confirmPassword;
    /**
     * Kept as a field so the task can switch the right button to Done after success.
     */
    private Header header;
    private FormManager formManager = new FormManager();
    private PassengerApi api;
    private String email;
    private String mobile;
    private UserSession session;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_code);
      
        BouncePassenger passenger = (BouncePassenger) getApplication();
        this.session = passenger.getSession();
        this.api = passenger.getPassengerApi();
        // Email and mobile are passed to the request as they come; either is null if the extra is
        // absent.
        this.email = getIntent().getStringExtra("email");
        this.mobile = getIntent().getStringExtra("mobile");
      
        header = (Header) findViewById(R.id.header);
        // Only a right button is set here; onLeftButtonClick does nothing.
        header.setRightButton(HeaderButton.BUTTON_CONFIRM);
        header.setHeaderButtonListener(this);
        
        resetCode = (EditText) findViewById(R.id.resetCode);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmNewPassword);
        
        FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
        View next = header.getRightButtonView();
        
        formManager.setFormInfoTextView(formInfoText);
        formManager.registerRequiredField(next, this.resetCode);
        formManager.registerRequiredField(next, this.newPassword);
        formManager.registerRequiredField(next, this.confirmPassword);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SoftKeyboardUtil.close(this);
    }
    
    @Override
    public void onLeftButtonClick(HeaderButton button)
    {
    }

    @Override
    public void onRightButtonClick(HeaderButton button)
    {
        if (button == Header.HeaderButton.BUTTON_CONFIRM) {
            String passOne = this.newPassword.getText().toString();
            String passTwo = this.confirmPassword.getText().toString();
            String code = this.resetCode.getText().toString();
          
            // Matching is checked before length, so "abc" and "abd" report a mismatch rather than
            // a short password.
            if (!passOne.equals(passTwo)) {
                formManager.setErrorText(R.string.info_error_passwords_dont_match);
            } else if (passOne.length() < 6){
                formManager.setErrorText(R.string.info_error_password_to_short);
            } else {
                // Reset password
                ResetPasswordTask task = new ResetPasswordTask();
                // After the api, the values go in the order email, mobile, code, password, and
                // getRequest reads them as args[0] to args[3].
                task.execute(this.api, this.email, this.mobile, code, passOne);
            }
        } else if (button == Header.HeaderButton.BUTTON_DONE) {
            setResult(ActivityRes.PASSWORD_RESET);
            finish();
        }
    }
    
    private class ResetPasswordTask extends ApiTask<String,AccountData>
    {
        private ProgressDialog dialog = new ProgressDialog(ResetPasswordCodeActivity.this);
        
        @Override
        protected void onPreExecute(String... args)
        {
            super.onPreExecute(args);
            dialog.setMessage(ResetPasswordCodeActivity.this.getString(R.string.progress_resetting_password));
            dialog.show();
            SoftKeyboardUtil.close(ResetPasswordCodeActivity.this);
        }

        @Override
        protected ApiRequest<AccountData> getRequest(PassengerApi api, String ... args)
        {
            // The argument order here must match the execute call in onRightButtonClick.
            return api.newResetPasswordReq(args[0], args[1], args[2], args[3]);
        }

        @Override
        protected void onPostExecute(ApiResponse<AccountData> result, String ... args)
        {
            // Dismissed before the branch so the dialog closes whatever the outcome.
            dialog.dismiss();
            if (!result.hasError()) {
                AccountData data = result.getResponseObject();
                // Must be updated before loadAsyncData, which hands this session to
                // RecentPlacesTask.
                ResetPasswordCodeActivity.this.session.setAccountDetails(data);
                loadAsyncData();
                header.setRightButton(HeaderButton.BUTTON_DONE);
                formManager.setInfoText(R.string.info_text_password_reset);
                // Each field is made neither focusable nor clickable, so the form cannot be edited
                // once the reset has succeeded.
                newPassword.setFocusable(false);
                newPassword.setClickable(false);
                confirmPassword.setFocusable(false);
                confirmPassword.setClickable(false);
                resetCode.setFocusable(false);
                resetCode.setClickable(false);
            } else {
                // The fields stay editable, so the user can correct them and confirm again.
                formManager.setErrorText(R.string.info_error_password_reset, result.getErrorMessage());
            }
        }

        /**
         * Runs RecentPlacesTask with the activity's session and api; its results are handled
         * inside that task.
         */
        private void loadAsyncData()
        {
            RecentPlacesTask task = new RecentPlacesTask(session);
            task.execute(api);
        }
        
    }
}
