/*
 * Changes the account password. The confirm button in the header and the two password fields are
 * registered with FormManager, which also shows info and error text. A confirm tap checks that the
 * entries match and are at least six characters long before ChangePasswordTask sends the update
 * behind a progress dialog. On success the confirm button is removed and both fields are locked,
 * so tapping either one closes the screen.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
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
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class ChangePasswordActivity extends BaseActivity implements HeaderButtonListener {

    private PassengerApi api;
    private Header header;
    private EditText newPassword;
    private EditText confirmPassword;
    
    /**
     * Created when the field is declared, so it exists before initialUI hands it the info view and
     * the required fields.
     */
    protected FormManager formManager = new FormManager();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        
        BouncePassenger passenger = (BouncePassenger)getApplication();
        api = passenger.getPassengerApi();
        
        initialUI();
    }
    
    public void initialUI() {
        header = (Header) findViewById(R.id.header);
        header.setRightButton(HeaderButton.BUTTON_CONFIRM);
        header.setLeftButton(HeaderButton.BUTTON_BACK_TO_ACCOUNT);
        header.setHeaderButtonListener(this);
        
        newPassword = (EditText) findViewById(R.id.changeNewPassword);
        newPassword.setTypeface(Typeface.DEFAULT);
        newPassword.setTransformationMethod(new PasswordTransformationMethod());
        
        confirmPassword = (EditText) findViewById(R.id.changeConfirmPassword);
        confirmPassword.setTypeface(Typeface.DEFAULT);
        
        FormInfoTextView infoView = (FormInfoTextView) findViewById(R.id.formInfoText);
        formManager.setFormInfoTextView(infoView);
        
        // Both fields are registered against the same confirm button view.
        formManager.registerRequiredField(header.getRightButtonView(), newPassword);
        formManager.registerRequiredField(header.getRightButtonView(), confirmPassword);
    }

    @Override
    public void onLeftButtonClick(HeaderButton button) {
        finish();
    }

    @Override
    public void onRightButtonClick(HeaderButton button) {
        if (button == HeaderButton.BUTTON_CONFIRM) {
            String password = newPassword.getText().toString();
            String confirmPass = confirmPassword.getText().toString();
            
            // Matching is checked before length: "abcdef" and "abcdeg" give the mismatch error,
            // "abc" twice gives too short, and exactly six characters is accepted.
            if (password.equals(confirmPass)) {
                if (password.length() < 6) {
                    formManager.setErrorText(R.string.info_error_password_to_short);
                } else {
                    ChangePasswordTask task = new ChangePasswordTask();
                    // Sends the confirmation text, which equals the new password at this point.
                    task.execute(api, confirmPassword.getText().toString());
                }
            } else {
                formManager.setErrorText(R.string.info_error_passwords_dont_match);
            }
        }
    }
    
    private class ChangePasswordTask extends ApiTask<String, Void> {
        
        /**
         * A new task, and so a new progress dialog, is created for each confirm tap that passes
         * validation.
         */
        private ProgressDialog dialog = new ProgressDialog(ChangePasswordActivity.this);
        
        @Override
        protected void onPreExecute(String... params) {
            super.onPreExecute(params);
            
            dialog.setMessage(getString(R.string.progress_updating_password));
            dialog.show();
            
            // Closes the soft keyboard so it does not cover the progress dialog and the result
            // text.
            SoftKeyboardUtil.close(ChangePasswordActivity.this);
        }

        @Override
        protected ApiRequest<Void> getRequest(PassengerApi api, String... params) {
            // Only the new password is passed to the account update request.
            return api.newUpdateAccountReq(params[0]);
        }

        @Override
        protected void onPostExecute(ApiResponse<Void> result, String... params) {
            dialog.dismiss();
            
            if (result.hasError()) {
                // The server's message is appended to the error text; the fields stay editable and
                // the confirm button stays, so the user can try again.
                formManager.setErrorText(R.string.info_error_failed_password_change, result.getErrorMessage());
            } else {
                // Removing the confirm button prevents a second submission of the same change.
                header.setRightButton(null);
                formManager.setInfoText(R.string.info_text_password_changed);
                // Unfocusable fields can no longer be edited, and the click listeners below make a
                // tap on either field close the screen.
                newPassword.setFocusable(false);
                confirmPassword.setFocusable(false);
                
                newPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                
                confirmPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            
        }
    }
}
