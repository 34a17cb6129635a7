/*
 * Collects a password of at least 6 characters and an optional referral or voucher code, then
 * opens VerifyCodeActivity with the incoming extras plus "password". When a code was accepted,
 * "voucher" and "isReferralCode" are added as well. A non-empty code is first checked as a
 * referral code; any status other than HTTP 200 sends it for a second check as a voucher, and an
 * error there clears the field and shows the message. ACCOUNT_UPDATED or CREATE_ACCOUNT_ABORTED
 * from the next screen is passed up and closes this one.
 */
package com.jalralia.view.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import org.apache.http.HttpStatus;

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

public class RegisterPasswordActivity extends BaseActivity implements HeaderButtonListener
{
    private EditText textPassword;
    private EditText textReferralVoucher;
    private FormManager formManager;
    private PassengerApi api;
    /**
     * Snapshot of the voucher field from the latest Next click; CheckReferralTask reads it again
     * for the voucher fallback.
     */
    private String referralVoucher;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_password);
        formManager = new FormManager();
       
        Header header = (Header) findViewById(R.id.header);
        header.setLeftButton(HeaderButton.BUTTON_BACK);
        header.setRightButton(HeaderButton.BUTTON_NEXT);
        header.setHeaderButtonListener(this);
        this.textReferralVoucher = (EditText) findViewById(R.id.editTextVoucher);
        this.textPassword = (EditText) findViewById(R.id.editTextPassword);
        this.textPassword.setTypeface(Typeface.DEFAULT);
        this.textPassword.setTransformationMethod(new PasswordTransformationMethod());

        FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
        View next = header.getRightButtonView();
        formManager.setFormInfoTextView(formInfoText);
        // Only the password is required; the voucher field may stay empty.
        formManager.registerRequiredField(next, this.textPassword);
        
        BouncePassenger bounce = (BouncePassenger) getApplication();
        this.api = bounce.getPassengerApi();
    }
    
    @Override
    public void onLeftButtonClick(HeaderButton button)
    {
        finish();
    }
    
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
        if(resCode == ActivityRes.CREATE_ACCOUNT_ABORTED) {
            setResult(ActivityRes.CREATE_ACCOUNT_ABORTED);
            finish();
        }
        if(resCode == ActivityRes.ACCOUNT_UPDATED) {
            setResult(ActivityRes.ACCOUNT_UPDATED);
            finish();
        }
    }
    
    @Override
    public void onRightButtonClick(HeaderButton button)
    {
        this.referralVoucher = this.textReferralVoucher.getText().toString();
        String password = this.textPassword.getText().toString();

        // For example, "abc12" (5 characters) is rejected and "abc123" passes.
        if ( password.length() < 6 ) {
          formManager.setErrorText(R.string.info_error_password_to_short);
        } else if (this.referralVoucher != null && this.referralVoucher.length() > 0 ) {
          // check it is valid
          new CheckReferralTask().execute(this.api, this.referralVoucher);
        } else {
          // With no code entered nothing is checked, and no voucher extras are added.
          Intent intent = new Intent(this, VerifyCodeActivity.class);
          intent.putExtras(getIntent());
          intent.putExtra("password", this.textPassword.getText().toString());
          startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SoftKeyboardUtil.close(this);
    }
    
    /**
     * Second stage of the code check: tries the code as a plain voucher after the referral check
     * returned a non-200 status.
     */
    private class CheckVoucherTask extends ApiTask<String,Void>
    {

        @Override
        protected void onPreExecute(String... args)
        {
            super.onPreExecute(args);
            SoftKeyboardUtil.close(RegisterPasswordActivity.this);
        }

        @Override
        protected ApiRequest<Void> getRequest(PassengerApi api, String ... args)
        {
            // args[0] is the code; the false flag marks this as a voucher check, not a referral
            // check.
            return api.newCheckVoucherReq(args[0], false);
        }

        @Override
        protected void onPostExecute(ApiResponse<Void> result, String ... args)
        {
            if ( result.hasError() ) {
              formManager.setErrorText(R.string.info_error_apply_voucher_failed,
                result.getErrorMessage());
              // Clearing the field means the next Next click goes straight on without a code
              // unless one is typed again.
              RegisterPasswordActivity.this.textReferralVoucher.setText("");
            } else {
              Intent intent = new Intent(RegisterPasswordActivity.this, VerifyCodeActivity.class);
              intent.putExtras(getIntent());
              intent.putExtra("password", RegisterPasswordActivity.this.textPassword.getText().toString());
              // The voucher extra is the code that was checked, whatever the field holds now.
              intent.putExtra("voucher", args[0]);
              // False tells the next screen that the code is a voucher.
              intent.putExtra("isReferralCode", false);
              startActivityForResult(intent, 1);
            }
        }
    
    }
    
    /**
     * First stage of the code check: tries the entered code as a referral code.
     */
    private class CheckReferralTask extends ApiTask<String,Void>
    {
        
        @Override
        protected void onPreExecute(String... args)
        {
            super.onPreExecute(args);
            SoftKeyboardUtil.close(RegisterPasswordActivity.this);
        }
        
        @Override
        protected ApiRequest<Void> getRequest(PassengerApi api, String ... args)
        {
            // The true flag marks this as a referral check.
            return api.newCheckVoucherReq(args[0], true);
        }

        @Override
        protected void onPostExecute(ApiResponse<Void> result, String ... args)
        {
            // Any status other than 200 falls back to the voucher check, not only errors. For
            // example, a 404 retries the same code as a voucher, while a 200 goes straight on.
            if ( result.getServerCode() != HttpStatus.SC_OK ) {
              // Passes the referralVoucher field, which is reset on every Next click, rather than
              // args[0].
              new CheckVoucherTask().execute(RegisterPasswordActivity.this.api, 
                RegisterPasswordActivity.this.referralVoucher);
            } else {
              Intent intent = new Intent(RegisterPasswordActivity.this, VerifyCodeActivity.class);
              // Inside the inner class this resolves to the activity's own intent, so the earlier
              // screens' extras are carried on.
              intent.putExtras(getIntent());
              intent.putExtra("password", RegisterPasswordActivity.this.textPassword.getText().toString());
              intent.putExtra("voucher", args[0]);
              intent.putExtra("isReferralCode", true);
              startActivityForResult(intent, 1);
            }
        }
    }
}
