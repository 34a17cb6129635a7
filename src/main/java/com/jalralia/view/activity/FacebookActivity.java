package com.jalralia.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;

/**
 * Shares the invite on Facebook on the same layout as TwitterLoginActivity: the Facebook login
 * button shows, the Twitter button stays hidden, and the invite text carries the referral code.
 */
public class FacebookActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);

		String referralCode = ((BouncePassenger) getApplication()).getSession().getUserReferralCode();
		TextView inviteText = (TextView) findViewById(R.id.send_voucher);
		inviteText.setText(getString(R.string.invite_fried_message_twitter_sms, referralCode));
		findViewById(R.id.login_button).setVisibility(View.VISIBLE);
		findViewById(R.id.login_twitter_button).setVisibility(View.GONE);
	}
}
