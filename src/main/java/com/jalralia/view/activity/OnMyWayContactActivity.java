/*
 * Lets the user type or pick an email address and saves it in the private "on-my-way" preferences
 * under "email-address". The field is pre-filled from that preference, and its choose action opens
 * the contacts picker; the first email of the picked contact fills the field. Save writes the
 * value, shows a message, and sets result ON_MY_WAY_CONTACT_CHANGED with the address. After a
 * non-empty save the right button becomes Done, which closes the screen.
 */
package com.jalralia.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.jalralia.R;
import com.jalralia.view.widget.ChooseEmailEditText;
import com.jalralia.view.widget.ChooseEmailEditText.ChooseEmailListener;
import com.jalralia.view.widget.ContactUtil;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;

/**
 * Allow the user to save a default contact email address for the on-my-way feature.
 */
public class OnMyWayContactActivity extends BaseActivity implements
		HeaderButtonListener, ChooseEmailListener {
	private ChooseEmailEditText emailAddress;
	private FormInfoTextView formInfoText; 
	private Header header;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_on_my_way_contact);
		
		header = (Header)findViewById(R.id.header);
		header.setLeftButton(HeaderButton.BUTTON_BACK);
		header.setRightButton(HeaderButton.BUTTON_SAVE);
		header.setHeaderButtonListener(this);
		
		prefs = getSharedPreferences("on-my-way", MODE_PRIVATE);
		String email = prefs.getString("email-address", null);
		
		emailAddress = (ChooseEmailEditText)findViewById(R.id.editTextDefaultEmail);
		emailAddress.setHint(getString(R.string.on_my_way_hint_email));
		emailAddress.setChooseEmailListener(this);
		
		// The stored value is null if nothing was ever saved; the field then shows only its hint.
		if(email != null) {
			emailAddress.setText(email);
		}
		
		formInfoText = (FormInfoTextView)findViewById(R.id.formInfoText);
	}

	@Override
	public void onChooseEmail() {
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI); 
		// Request code 1; onActivityResult checks only the result code, not the request code.
		startActivityForResult(i, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK) {
		    Uri contactData = data.getData();

		    String[] emails = ContactUtil.getEmailAddress(contactData, this);

		    // A contact with no email shows an error and leaves the field unchanged.
		    if(emails.length == 0) {
		    	formInfoText.setErrorText(R.string.info_error_contact_no_email);
		    } else {
		    	formInfoText.setErrorText(null);
		    	emailAddress.setText(emails[0]);
		    }
		}
	}

	@Override
	public void onLeftButtonClick(HeaderButton buttonId) {
		finish();
	}

	@Override
	public void onRightButtonClick(HeaderButton buttonId) {
		if(buttonId == HeaderButton.BUTTON_SAVE) {
			String email = emailAddress.getText().toString();
			
			Editor editor = prefs.edit();
			editor.putString("email-address", email);
			// commit() writes synchronously, so the value is stored before the result intent is
			// set.
			editor.commit();
			
			Resources res = getResources();
			
			// A blank field is still saved, as an empty string; the right button stays Save.
			if(email == null || email.length() == 0) {
				formInfoText.setInfoText(R.string.on_way_save_success_blank);
			} else {
				String text = res.getString(R.string.on_way_save_success_email, email);
				formInfoText.setInfoText(text);
				header.setRightButton(HeaderButton.BUTTON_DONE);
			}
			Intent intent = new Intent();
			intent.putExtra("email-address", email);
			setResult(ActivityRes.ON_MY_WAY_CONTACT_CHANGED, intent);
		}

		// A separate check: after Save swaps the button to Done, the next click on it arrives as
		// BUTTON_DONE and finishes.
		if(buttonId == HeaderButton.BUTTON_DONE) {
			finish();
		}
	}

}
