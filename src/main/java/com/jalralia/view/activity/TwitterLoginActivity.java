/*
 * Builds a share screen on the Facebook login layout, hiding its login button and showing a tweet
 * button instead. The message box starts filled with a referral invite built from the session's
 * referral code. Pressing the button reads the current text, or a generated invite when the box is
 * empty, and hands it to an ACTION_VIEW intent aimed at the tweet-composing web address, so
 * whichever browser or app handles that address composes the tweet.
 */
package com.jalralia.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.model.UserSession;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.facebook.widget.LoginButton;

public class TwitterLoginActivity extends BaseActivity {

	private static final String TWITTER_URL = "https://twitter.com/intent/tweet?source=webclient&text=";
	private FormManager formManager = new FormManager();
	private LoginButton facebookButton;
	private Header header;
	private EditText passengerReferralText;
	private Button loginTwitter;
	private FormInfoTextView formInfoText;
	private String passengerModifiedString;
	private BouncePassenger bounce;
	private UserSession session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);
		initialUI();

	}

	public void initialUI() {
		bounce = (BouncePassenger) getApplication();
		session = bounce.getSession();
		String sendText = getString(R.string.invite_fried_message_twitter_sms,
				session.getUserReferralCode());

		TextView tv = (TextView) findViewById(R.id.send_voucher);
		tv.setText(sendText);
		formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		header = (Header) findViewById(R.id.header);
		// The send_voucher view is looked up twice, so tv and passengerReferralText are the same
		// view, and the invite set above is what getVoucherString reads unless the user edits it.
		passengerReferralText = (EditText) findViewById(R.id.send_voucher);
		facebookButton = (LoginButton) findViewById(R.id.login_button);
		facebookButton.setVisibility(View.GONE);
		header.setHeaderText(R.string.twitter_share_header);
		formManager.setFormInfoTextView(formInfoText);
		loginTwitter = (Button) findViewById(R.id.login_twitter_button);
		loginTwitter.setVisibility(View.VISIBLE);
		loginTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the tweet intent URL with the message appended as an encoded query value, so
				// whichever app handles the link composes the whole tweet.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(TWITTER_URL + Uri.encode(getVoucherString())));
				startActivity(browserIntent);

			}
		});

	}

	/**
	 * Reads the message box on each call and keeps it in passengerModifiedString; when the box is
	 * empty, the invite string is rebuilt from the referral code plus an extra store-link
	 * argument.
	 */
	public String getVoucherString() {

		passengerModifiedString = passengerReferralText.getText().toString();
		if (passengerModifiedString == null
				|| passengerModifiedString.length() == 0)

			passengerModifiedString = getString(
					R.string.invite_fried_message_twitter_sms,
					session.getUserReferralCode(),
					"<a href='market://details?id=com.jalralia'>Bounce</a>");

		return passengerModifiedString;
	}

}
