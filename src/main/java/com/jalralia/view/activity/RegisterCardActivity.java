/*
 * Collects a payment card (holder name, number, expiry month and year, CVV, postcode) and
 * registers it through the passenger API. onCreate wires the views and form validation. The
 * header's right button is Add when the session has no card digits and Confirm otherwise, and
 * either one sends a RegisterCard task. On success the session takes the returned account details,
 * the fields stop taking focus, and the right button becomes Book (when the intent flagged a
 * booking) or Done; each of these returns ACCOUNT_UPDATED to the caller, while Cancel returns
 * REGISTER_CARD_ABORTED.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class RegisterCardActivity extends BaseActivity implements HeaderButtonListener
{
    private EditText editTextCardHolderName, editTextPostcode, editTextCvv;
    private EditText editTextCardNumber, editTextExpiryMonth, editTextExpiryYear;
    private Header header;
    private View rightButton;
    private FormInfoTextView formInfoText;
    private FormManager formManager = new FormManager();
    private PassengerApi api;
    private UserSession session;
    /**
     * Set from the "is-for-booking" extra; decides whether a successful registration offers Book
     * or Done.
     */
    private boolean isFromBooking;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_card);
        // Must run before loadRegisterCardUI, which reads the session, header, info view and text
        // fields assigned here.
        initialCommonUI();
        loadRegisterCardUI();
        BouncePassenger bounce = (BouncePassenger) getApplication();
        this.api = bounce.getPassengerApi();
    }
            
    public void initialCommonUI() {
        BouncePassenger bounce = (BouncePassenger) getApplication();
        this.api = bounce.getPassengerApi();
        this.session = bounce.getSession();
        editTextCardHolderName = (EditText) findViewById(R.id.editTextCardName);
        editTextPostcode = (EditText) findViewById(R.id.editTextPostcode);
        editTextCvv = (EditText) findViewById(R.id.editTextCvv);
        editTextCardNumber = (EditText) findViewById(R.id.editTextCardNumber);
        editTextExpiryMonth = (EditText) findViewById(R.id.expiryMonth);
        editTextExpiryYear = (EditText) findViewById(R.id.expiryYear);
        // EditDetailsActivity hands on the card on file, if there is one, so the form starts
        // filled in with it.
        if (getIntent().getStringExtra("card") != null) {
            editTextCardHolderName.setText(getIntent().getStringExtra("name"));
            editTextCardNumber.setText(getIntent().getStringExtra("card"));
            // An absent expiry extra defaults to 0, so the field then shows "0".
            editTextExpiryMonth.setText(String.valueOf(getIntent().getIntExtra("expiryMonth", 0)));
            editTextExpiryYear.setText(String.valueOf(getIntent().getIntExtra("expiryYear", 0)));
        }
        
        // Defaults to false when the extra is absent, so success then offers Done.
        isFromBooking = getIntent().getBooleanExtra("is-for-booking", false);
        
        header = (Header) findViewById(R.id.header);
        formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
        // The form starts with Cancel on the left; a successful registration removes it.
        header.setLeftButton(HeaderButton.BUTTON_CANCEL_GREY);
    }
    
    public void loadRegisterCardUI(){
        // Null card digits means no card on file, so the button reads Add; otherwise it reads
        // Confirm. Both buttons take the same path in onRightButtonClick.
        if(session.getCardDigits() == null) {
            header.setRightButton(HeaderButton.BUTTON_ADD);
        } else{
            header.setRightButton(HeaderButton.BUTTON_CONFIRM);
        }
        // The same right-button view is registered with the FormManager against each of the six
        // required fields.
        rightButton = header.getRightButtonView();
        header.setHeaderButtonListener(this);
        formManager.setFormInfoTextView(formInfoText);
        formManager.registerRequiredField(rightButton, editTextCardHolderName);
        formManager.registerRequiredField(rightButton, editTextPostcode);
        formManager.registerRequiredField(rightButton, editTextCvv);
        formManager.registerRequiredField(rightButton, editTextCardNumber);
        formManager.registerRequiredField(rightButton, editTextExpiryMonth);
        formManager.registerRequiredField(rightButton, editTextExpiryYear);
        
        // Chains the fields so focus moves on when a field reaches its length: number (16) to
        // month (2), to year (4), to CVV (4), to postcode. For example, typing the 16th digit of
        // the number moves focus to the month field.
        editTextCardNumber.addTextChangedListener(new CardTextWatcher(editTextCardNumber, editTextExpiryMonth, 16));
        editTextExpiryMonth.addTextChangedListener(new CardTextWatcher(editTextExpiryMonth, editTextExpiryYear, 2));
        editTextExpiryYear.addTextChangedListener(new CardTextWatcher(editTextExpiryYear, editTextCvv, 4));
        editTextCvv.addTextChangedListener(new CardTextWatcher(editTextCvv, editTextPostcode, 4));
    }
    
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
        // An ACCOUNT_UPDATED result from a child screen is passed up and closes this one; any
        // other code leaves it open.
        if(resCode == ActivityRes.ACCOUNT_UPDATED) {          
            setResult(ActivityRes.ACCOUNT_UPDATED);
            finish();
        }
    }

    
    @Override
    public void onLeftButtonClick(HeaderButton button)
    {
        setResult(ActivityRes.REGISTER_CARD_ABORTED);
        finish();
        
    }

    @Override
    public void onRightButtonClick(HeaderButton button)
    {
        String cvvCode = editTextCvv.getText().toString();
        // The CVV check runs before the button is dispatched, so it guards Book and Done as well
        // as Add and Confirm. For example, "12" is rejected locally and no request is sent.
        if(cvvCode.length() < 3) {
            formManager.setErrorText(R.string.info_error_cvv_too_short);
        } else {
            
            if(button == Header.HeaderButton.BUTTON_ADD || button == Header.HeaderButton.BUTTON_CONFIRM) {
                // The constructor takes name, number, cvv, postcode, month, year, which is not the
                // order used in the API request.
                RegisterCard task = new RegisterCard(getText(editTextCardHolderName),
                                                     getText(editTextCardNumber),
                                                     getText(editTextCvv),
                                                     getText(editTextPostcode),
                                                     getText(editTextExpiryMonth),
                                                     getText(editTextExpiryYear));
                // The reply is handled in RegisterCard.onPostExecute.
                task.execute(this.api);
            } else if(button == Header.HeaderButton.BUTTON_BOOK) {
                // Book and Done both end with ACCOUNT_UPDATED; they appear only after a successful
                // registration.
                setResult(ActivityRes.ACCOUNT_UPDATED);
                finish();
            } else if (button == Header.HeaderButton.BUTTON_DONE) {
                setResult(ActivityRes.ACCOUNT_UPDATED);
                finish();
            }
        }
    }
    
    private String getText(EditText field)
    {
        return field.getText().toString();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        SoftKeyboardUtil.close(this);
    }
    
    
    /**
     * Moves focus to textToFocus when the watched field's length equals wordLength exactly. Only
     * equality triggers it, so text that jumps past the length in one change does not move focus.
     */
    private class CardTextWatcher implements TextWatcher
    {
        private EditText textToWatch;
        private EditText textToFocus;
        private int wordLength;
        
        CardTextWatcher(EditText textToWatch, EditText textToFocus, int wordLength)
        {
          this.textToWatch = textToWatch;
          this.textToFocus = textToFocus;
          this.wordLength = wordLength;
        }
      
        public void afterTextChanged(Editable s)
        {
          // Do nothing here
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
          // Do nothing here
        }
      
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
          // Reads the watched field itself rather than s; the watcher is only attached to that
          // same field.
          if (textToWatch.getText().length() == wordLength)
          {
            textToFocus.requestFocus();
          }
          
        }
    }
    
    /**
     * Holds the field values captured at click time and shows a progress dialog while the request
     * runs.
     */
    private class RegisterCard extends ApiTask<String,AccountData>
    {

        private String number;
        private String cvv;
        /**
         * The dialog is created with the task and is bound to this activity.
         */
        private ProgressDialog dialog = new ProgressDialog(RegisterCardActivity.this);
        private String firstName;
        private String postCode;
        private String expYear;
        private String expMonth;

        
        public RegisterCard(String firstName, String number, String cvv, String postCode, String expMonth, String expYear)
        {
            this.number = number;
            this.cvv = cvv;
            this.firstName = firstName;
            this.postCode = postCode;
            this.expYear = expYear;
            this.expMonth = expMonth;
        }
        
        @Override
        protected void onPreExecute(String... args)
        {
            super.onPreExecute(args);
            Resources res = RegisterCardActivity.this.getResources();
            dialog.setMessage(res.getString(R.string.progress_registering));
            dialog.show();
            SoftKeyboardUtil.close(RegisterCardActivity.this);
        }
        

        @Override
        protected ApiRequest<AccountData> getRequest(PassengerApi api, String ... args)
        {
            // Expiry strings are parsed with Integer.parseInt, so an empty or non-numeric month or
            // year throws NumberFormatException here. The year is passed before the month.
            return api.newRegisterCardReq(this.firstName, this.number, 
            Integer.parseInt(this.expYear), Integer.parseInt(this.expMonth), 
            this.cvv, this.postCode);
        }

        @Override
        protected void onPostExecute(ApiResponse<AccountData> result, String ... args)
        {
            // Dismissed before the branch so the dialog closes on both success and error.
            dialog.dismiss();
            if (result.hasError()) {
                // Shows the server's error message; the fields stay editable so the user can
                // correct them and retry.
                formManager.setErrorText(R.string.info_error_register_card_failed, result.getErrorMessage());
            } else {
                formManager.setInfoText(R.string.info_error_register_card_success);
                Header header = (Header) findViewById(R.id.header);
                // Removing the left button leaves Book or Done as the only header action.
                header.setLeftButton(null);
                // The fields stop taking focus so the registered card can no longer be edited on
                // this screen.
                editTextCardHolderName.setFocusable(false);
                editTextPostcode.setFocusable(false);
                editTextCvv.setFocusable(false);
                editTextCardNumber.setFocusable(false);
                editTextExpiryMonth.setFocusable(false);
                editTextExpiryYear.setFocusable(false);
                if(isFromBooking) {
                    header.setRightButton(HeaderButton.BUTTON_BOOK);
                } else {
                    header.setRightButton(HeaderButton.BUTTON_DONE);
                }                
                // Replaces the session's account details with the server's reply.
                session.setAccountDetails(result.getResponseObject());
            }
        }
    }
}
