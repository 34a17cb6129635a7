/*
 * A full-screen form for sending an "On My Way" email with journey details to an address the user
 * types or picks from contacts. The saved address and the on/off toggle come from the private
 * "on-my-way" preferences, and the toggle writes back each time it changes. Picking goes from
 * ChooseEmailEditText to onChooseEmail, which opens the contacts picker, and onActivityResult then
 * fills in the contact's first address or shows an error. Send hands the message to the system
 * send action and closes; cancel just closes. Both are logged.
 */
package com.jalralia.view.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.utils.ExternalLogger;
import com.jalralia.view.activity.BaseActivity;
import com.jalralia.view.widget.ChooseEmailEditText;
import com.jalralia.view.widget.ContactUtil;
import com.jalralia.view.widget.EmailUtil;
import com.jalralia.view.widget.FormInfoTextView;

public class GlobalAlertOnMyWayDialog extends BaseActivity implements
		ChooseEmailEditText.ChooseEmailListener {
	private TextView send;
	private TextView cancel;
	private ChooseEmailEditText emailAddress;
	private SharedPreferences prefs;
	private FormInfoTextView formInfoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_on_my_way);

		send = (TextView) findViewById(R.id.sendButton);
		cancel = (TextView) findViewById(R.id.cancelButton);

		emailAddress = (ChooseEmailEditText) findViewById(R.id.editTextEmail);
		emailAddress.setChooseEmailListener(this);

		prefs = getSharedPreferences("on-my-way",
				MODE_PRIVATE);

		String email = prefs.getString("email-address", null);
		// The toggle defaults to on when no value has been stored yet.
		boolean isOn = prefs.getBoolean("use-on-my-way", true);

		// An empty stored address is treated like no address, leaving the field as the layout sets
		// it.
		if (email != null && email.length() > 0) {
			emailAddress.setText(email);
		}

		final BouncePassenger passenger = (BouncePassenger) getApplication();

		// The body is built once here from the current session and journey, so later journey
		// changes do not reach the email.
		final String body = EmailUtil.createOnMyWayEmail(this,
				passenger.getSession(), passenger.getJourney());

		ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton);
		button.setChecked(isOn);
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("use-on-my-way", isChecked);
				// commit writes the preference synchronously on the main thread each time the
				// toggle changes.
				editor.commit();
			}
		});

		formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExternalLogger.getInstance().logEvent("FL03", "Activity: send \"On My Way\" e-mail");
				
				// The recipient is whatever the field holds at tap time, and the HTML body is
				// converted to styled text for the receiving mail app.
				Intent in = new Intent(Intent.ACTION_SEND);
				in.setType("text/html");
				in.putExtra(Intent.EXTRA_EMAIL,
						new String[] { emailAddress.getText() });
				in.putExtra(Intent.EXTRA_SUBJECT, GlobalAlertOnMyWayDialog.this
						.getResources().getString(R.string.on_my_way_subject));
				in.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
				GlobalAlertOnMyWayDialog.this.startActivity(in);
				GlobalAlertOnMyWayDialog.this.finish();
				hideKeyboard();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExternalLogger.getInstance().logEvent("FL04", "Activity: dismiss \"On My Way\" e-mail");
				
				GlobalAlertOnMyWayDialog.this.finish();
			}
		});
	}

	@Override
	public boolean isFullScreenDialog() {
		return true;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the email field's window token to close the soft keyboard; 0 passes no extra flags.
		imm.hideSoftInputFromWindow(emailAddress.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		// Any successful result is handled no matter the request code, and the contact Uri comes
		// from the returned intent.
		if (resCode == RESULT_OK) {
			Uri contactData = data.getData();

			// When a contact has several addresses only the first is used; a contact with none
			// shows an error and leaves the field unchanged.
			String[] emails = ContactUtil.getEmailAddress(contactData, this);

			if (emails.length == 0) {
				formInfoText.setErrorText(R.string.info_error_contact_no_email);
			} else {
				// Passing null clears an error left over from an earlier pick.
				formInfoText.setErrorText(null);
				emailAddress.setText(emails[0]);
			}
		}
	}

	@Override
	public void onChooseEmail() {
		// Starts the contacts picker, and its result comes back through onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 1);

	}

	public void setEmail(String email) {
	}

}
