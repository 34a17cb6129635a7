/*
 * Lets a signed-in passenger view and change account details. onCreate takes the session and API
 * from the application object, wires the header and rows, then copies name, email, mobile and card
 * digits from the session into the views. Done sends the edited name with the session's current
 * email as an update request and, on success, stores the name in the session and closes. Cancel
 * simply closes. The card row, the mobile row and the change-password button each open their own
 * screen and finish this one.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class EditDetailsActivity extends BaseActivity implements Header.HeaderButtonListener, View.OnClickListener {

	private PassengerApi api;
	private UserSession session;
	/**
	 * Keeps the name sent with the last update, so onPostExecute can write that same value into
	 * the session.
	 */
	private String newUserNameString;
	private EditText nameEditText;
	private TextView emailText;
	private TextView phoneText;
	private TextView cardNumberTextView;
	private LinearLayout cardNumberLayout;
	private Button changePasswordButton;

	private ImageView cardArrowImageView;
	private Header header;
	
	private FormManager formManager = new FormManager();
	private FormInfoTextView formInfoText;

	private View rightButtonView;
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_details);
		BouncePassenger bounce = (BouncePassenger)getApplication();
		session = bounce.getSession();
		api = bounce.getPassengerApi();
		initialUI();
		// setUserDetails has to come after initialUI, because it writes into the views that
		// initialUI looks up.
		setUserDetails();
	}
	
	public void initialUI() {
		cardArrowImageView = (ImageView)findViewById(R.id.card_arrow);
		header = (Header)findViewById(R.id.header);
		header.setRightButton(Header.HeaderButton.BUTTON_DONE);
		header.setLeftButton(Header.HeaderButton.BUTTON_CANCEL_GREY);
		formInfoText = (FormInfoTextView)findViewById(R.id.formInfoText);
		rightButtonView = header.getRightButtonView();
		header.setHeaderButtonListener(this);
		cardNumberLayout = (LinearLayout)findViewById(R.id.editCardButton);
		cardNumberLayout.setOnClickListener(this);
		cardNumberTextView = (TextView)findViewById(R.id.cardNumberText);
		cardNumberTextView.setOnClickListener(this);
		nameEditText = (EditText)findViewById(R.id.editTextNameCard);
		nameEditText.setOnClickListener(this);
		emailText = (TextView)findViewById(R.id.textEmail);
		phoneText = (TextView)findViewById(R.id.textMobile);
		phoneText.setOnClickListener(this);
		changePasswordButton = (Button)findViewById(R.id.changePassword);
		changePasswordButton.setOnClickListener(this);
		formManager.setFormInfoTextView(formInfoText);
		// Done stays disabled while the name field is empty.
		formManager.registerRequiredField(rightButtonView, nameEditText);
	}
	
	private void setUserDetails(){
		// With no session, the views keep whatever the layout gave them.
		if(session != null){
			// The session's card digits are shown after a fixed mask, so digits 1234 appear as
			// **** **** **** 1234.
			cardNumberTextView.setText("**** **** **** " + session.getCardDigits());
			nameEditText.setText(session.getUserName());
			emailText.setText(session.getUserEmail());
			phoneText.setText(session.getUserMobile());
		}
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		finish();
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		newUserNameString = nameEditText.getText().toString();
		// The name is stored in a field as well as passed to the task, because the success branch
		// needs it after the request returns.
		new EditAccountTask().execute(api, newUserNameString);
	}
	
	private class EditAccountTask extends ApiTask<String, Void> {
		
		private ProgressDialog dialog = new ProgressDialog(EditDetailsActivity.this);
		@Override
		protected void onPreExecute(String ... params) {
			super.onPreExecute(params);
			dialog.setMessage(getString(R.string.progress_updating_details));
			dialog.show();
			SoftKeyboardUtil.close(EditDetailsActivity.this);
		}

		@Override
		protected ApiRequest<Void> getRequest(PassengerApi api, String ... params) {
			// Only the name comes from params; the email is passed back unchanged from the
			// session, so this screen never edits the email.
			return api.newUpdateAccountReq(params[0], session.getUserEmail());
		}

		@Override
		protected void onPostExecute(ApiResponse<Void> result, String ... params) {
			// The dialog is dismissed before either branch, so it is already gone when the success
			// branch calls finish.
			dialog.dismiss();
			if(result.hasError()){
				formManager.setErrorText(R.string.info_error_failed_details_change, result.getErrorMessage());
			}else{
				// The stored name is the field's text from when Done was pressed, not whatever the
				// field holds now.
				session.setAccountDetails(newUserNameString);
				finish();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// Clicks on the card number text and the name field have no case here, so nothing happens
		// for them. The mobile row opens the new-number screen the way the card row opens the card
		// screen.
		switch(v.getId()){
			case R.id.editCardButton:
				Intent i = new Intent(EditDetailsActivity.this, RegisterCardActivity.class);
				// The card screen receives the current name, card digits and expiry month and year
				// under the extra keys name, card, expiryMonth and expiryYear.
				i.putExtra("name", session.getUserName());
				i.putExtra("card", session.getCardDigits());
				i.putExtra("expiryMonth", session.getCardExpiresMonth());
				i.putExtra("expiryYear", session.getCardExpiresYear());
				startActivity(i);
				// Each case finishes this screen after starting the next one, so coming back from
				// that screen does not land here.
				finish();
				break;
				
			case R.id.textMobile:
				startActivity(new Intent(EditDetailsActivity.this, UpdatePhoneNumberActivity.class));
				finish();
				break;
				
			case R.id.changePassword:
				startActivity(new Intent(EditDetailsActivity.this, ChangePasswordActivity.class));
				finish();
				break;
		}
		
	}
	
}
