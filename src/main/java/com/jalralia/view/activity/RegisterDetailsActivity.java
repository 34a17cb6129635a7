/*
 * Collects name, mobile and email, prefilled from the intent, and asks the inherited
 * registerForSms to send a code to the mobile number. When onSmsSent is called, it starts
 * RegisterPasswordActivity with this screen's extras plus the current name, mobile and email. An
 * ACCOUNT_UPDATED result from there is passed up and closes this screen.
 */
package com.jalralia.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.PassengerApi;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class RegisterDetailsActivity extends ValidateBaseActivity implements HeaderButtonListener
{
    private EditText textName;
    private EditText textMobile;
    private EditText textEmail;
    private PassengerApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_details);
        
        BouncePassenger bounce = (BouncePassenger) getApplication();
        this.api = bounce.getPassengerApi();
        
        Header header = (Header) findViewById(R.id.header);
        header.setLeftButton(HeaderButton.BUTTON_BACK_TO_ACCOUNT);
        header.setRightButton(HeaderButton.BUTTON_NEXT);
        header.setHeaderButtonListener(this);
        
        textName = (EditText) findViewById(R.id.editTextName);
        textMobile = (EditText) findViewById(R.id.editTextMobile);
        textEmail = (EditText) findViewById(R.id.editTextEmail);
        
        // A missing extra gives null, which leaves the field empty.
        textName.setText(getIntent().getStringExtra("name"));
        textMobile.setText(getIntent().getStringExtra("mobile"));
        textEmail.setText(getIntent().getStringExtra("email"));
        
        FormInfoTextView formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
        View next = header.getRightButtonView();
        
        formManager.setFormInfoTextView(formInfoText);
        // Next is tied to all three fields as required.
        formManager.registerRequiredField(next, textName);
        formManager.registerRequiredField(next, textMobile);
        formManager.registerRequiredField(next, textEmail);
    }
    
    @Override
    public void onLeftButtonClick(HeaderButton button)
    {
        finish();
    }
    
    @Override
    public void onRightButtonClick(HeaderButton button)
    {
        String mobile = textMobile.getText().toString();
        String name = textName.getText().toString();
        String email = textEmail.getText().toString();        
        // Request code 0 is the value given to registerForSms alongside the mobile and email.
        registerForSms(mobile, email, 0);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
        if(resCode == ActivityRes.ACCOUNT_UPDATED) {
            setResult(ActivityRes.ACCOUNT_UPDATED);
            finish();
        }
    }
    
    @Override
    public void onSmsSent(String mobile, int requestCode)
    {
        // Name and email are read again when the SMS is sent, so edits made while waiting are what
        // go forward; the mobile comes from the callback argument.
        String name = textName.getText().toString();
        String email = textEmail.getText().toString();
        
        Intent intent = new Intent(this, RegisterPasswordActivity.class);
        // All incoming extras are copied first, so the three puts below overwrite any same-named
        // keys.
        intent.putExtras(getIntent());
        intent.putExtra("name", name);
        intent.putExtra("mobile", mobile);
        intent.putExtra("email", email);
        // Request code 1; whatever comes back is handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SoftKeyboardUtil.close(this);
    }
}
