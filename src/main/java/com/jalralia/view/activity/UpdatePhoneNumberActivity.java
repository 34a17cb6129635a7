package com.jalralia.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;

/**
 * Collects a new mobile number, asks the server to send it a code, and passes it on to
 * VerifyCodeActivity with the name and email held in the session.
 */
public class UpdatePhoneNumberActivity extends ValidateBaseActivity implements Header.HeaderButtonListener {
	
	private BouncePassenger bounce;
	private PassengerApi api;
	private UserSession session;
	
	private Header header;
	private EditText newPhoneNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_number);
		initialUI();
	}
	
	public void initialUI() {

		bounce = (BouncePassenger) getApplication();
		api = bounce.getPassengerApi();
		header = (Header) findViewById(R.id.header);
		header.setRightButton(Header.HeaderButton.BUTTON_VERIFY);
		header.setHeaderButtonListener(this);
		newPhoneNumber = (EditText) findViewById(R.id.newPhoneNumber);
		FormInfoTextView infoView = (FormInfoTextView) findViewById(R.id.formInfoText);
		formManager.setFormInfoTextView(infoView);
		// Ties the verify button to the number field through FormManager's required-field check.
		formManager.registerRequiredField(
				header.getRightButtonView(), newPhoneNumber);
		session = bounce.getSession();
										
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		// disable back
		
	}
	
	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		registerForSms(newPhoneNumber.getText().toString(), session.getUserEmail(), 1);
	}

	@Override
	public void onSmsSent(String mobile, int requestCode) {
		// VerifyCodeActivity reads name, email, mobile and password from these extras; no voucher
		// extra is set here.
		Intent i = new Intent(this, VerifyCodeActivity.class);
		i.putExtra("name", session.getUserName());
		i.putExtra("email", session.getUserEmail());
		i.putExtra("mobile", mobile);
		i.putExtra("password", i.getStringExtra("password"));
		startActivityForResult(i, 1);
		
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Once the new number is verified this screen closes and passes 5700 on, as the rest of
		// the chain does.
		if (resCode == ActivityRes.ACCOUNT_UPDATED) {
			setResult(ActivityRes.ACCOUNT_UPDATED);
			finish();
		}
	}
	
	


}
