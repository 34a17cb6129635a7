/*
 * End-of-trip screen that shows a savings message built from the "cost-blackcab" and "cost-total"
 * extras, offers a way back to MainActivity, and has four share buttons. The share buttons are
 * active only when the session has a passenger session; otherwise they are greyed out and have no
 * listeners. Each share needs a referral code. If one was present at creation the share runs at
 * once; otherwise RequestReferralCodeTask fetches it, stores it on the session, and then runs the
 * share named by its tag. Failures show through FormManager.
 */
package com.jalralia.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;
import com.jalralia.utils.GlobalUtil;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;
import com.jalralia.view.widget.StringFormatters;

public class ThanksActivity extends BaseActivity implements View.OnClickListener, Header.HeaderButtonListener {

	private ImageButton facebookButton, twitterButton, emailButton, messageButton;
	private Header header;

	private FormInfoTextView formInfoText;
	
	private TextView youSavedTextView;

	private BouncePassenger bounce;
	private UserSession session;
	private PassengerApi api;
	
	private String referralCodeString;
	private String priceDifferenceString;
	
	private TextView twitterTextView, facebookTextView, emailTextView, smsTextView;
	private FormManager formManager = new FormManager();
	
	/**
	 * Tags that tell RequestReferralCodeTask which share to run once the code arrives; they are
	 * compared with equals.
	 */
	private static final String TWITTER_TASK = "twitterTask";
	private static final String FACEBOOK_TASK = "facebookTask";
	private static final String EMAIL_TASK = "emailTask";
	private static final String SMS_TASK = "smsTask";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thanks);

		this.formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		
		this.bounce = (BouncePassenger) getApplication();
		this.session = this.bounce.getSession();
		this.api = this.bounce.getPassengerApi();

		this.header = (Header) findViewById(R.id.header);

		this.header.setRightButton(Header.HeaderButton.BUTTON_DONE);
		this.header.setHeaderButtonListener(this);

		Intent intent = getIntent();
		// Missing extras default to 0 for both prices.
		int finalCostTotal = intent.getIntExtra("cost-total", 0);
		int blackCabPrice = intent.getIntExtra("cost-blackcab", 0);
		
		// Read once here. A fetched code is stored on the session, not in this field, so the share
		// clicks keep testing the value from creation time.
		this.referralCodeString = session.getUserReferralCode();
		
	 	// The black-cab price comes first and the final trip cost second; the formatter's output
	 	// is shown unchanged.
	 	this.priceDifferenceString = StringFormatters.formatBlackCabCurrency(blackCabPrice, finalCostTotal);
		this.youSavedTextView = (TextView) this.findViewById(R.id.text_you_saved);
		this.youSavedTextView.setText(priceDifferenceString);

        View bounceAgainButton = this.findViewById(R.id.bounceAgain);
        bounceAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ThanksActivity.this, MainActivity.class);
	            // CLEAR_TOP brings an existing MainActivity forward and removes the activities
	            // above it, and finish() closes this screen too.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
				finish();
			}
		});
        
        this.twitterButton = (ImageButton) findViewById(R.id.shareTwitter);
        this.facebookButton = (ImageButton) findViewById(R.id.shareFacebook);
        this.messageButton = (ImageButton) findViewById(R.id.shareMessage);
        this.emailButton = (ImageButton) findViewById(R.id.shareEmail);
        this.facebookTextView = (TextView) findViewById(R.id.facebook);
        this.twitterTextView = (TextView) findViewById(R.id.twitter);
        this.smsTextView = (TextView) findViewById(R.id.sms);
        this.emailTextView = (TextView) findViewById(R.id.email);
        this.formManager.setFormInfoTextView(this.formInfoText);

		// The share state is chosen once, at creation, from the session.
		if (this.session.hasPassengerSession()) {
			showLoggedInState();
		} else {
			showLoggedOutState();
		}
	}

	public void showLoggedInState() {
		twitterButton.setBackgroundResource(R.drawable.icn_share_twitter);
		facebookButton.setBackgroundResource(R.drawable.icn_share_facebook);
		emailButton.setBackgroundResource(R.drawable.icn_share_mail);
		messageButton.setBackgroundResource(R.drawable.icn_share_message);

		emailButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		
		emailTextView.setTextColor(getResources().getColor(R.color.white));
		smsTextView.setTextColor(getResources().getColor(R.color.white));
		facebookTextView.setTextColor(getResources().getColor(R.color.white));
		twitterTextView.setTextColor(getResources().getColor(R.color.white));
	}

	public void showLoggedOutState() {
		twitterButton.setBackgroundResource(R.drawable.icn_share_twitter_grey);
		facebookButton.setBackgroundResource(R.drawable.icn_share_facebook_grey);
		emailButton.setBackgroundResource(R.drawable.icn_share_mail_grey);
		messageButton.setBackgroundResource(R.drawable.icn_share_message_grey);

		// Clearing the listeners makes the greyed buttons inert.
		emailButton.setOnClickListener(null);
		twitterButton.setOnClickListener(null);
		facebookButton.setOnClickListener(null);
		messageButton.setOnClickListener(null);
		
		emailTextView.setTextColor(getResources().getColor(R.color.text_gray));
		smsTextView.setTextColor(getResources().getColor(R.color.text_gray));
		facebookTextView.setTextColor(getResources().getColor(R.color.text_gray));
		twitterTextView.setTextColor(getResources().getColor(R.color.text_gray));
	}

	@Override
	public void onClick(View v) {
		// Any view other than the four share buttons falls to the default case and is ignored.
		switch (v.getId()) {
			case R.id.shareTwitter:
				if (this.referralCodeString != null) {
					startActivity(new Intent(this, TwitterLoginActivity.class));
				} else {
					RequestReferralCodeTask task = new RequestReferralCodeTask(TWITTER_TASK); 
					task.execute(this.api);
				}
				break;
			case R.id.shareFacebook:
				if (this.referralCodeString != null) {
					startActivity(new Intent(this, FacebookActivity.class));
				} else {
					RequestReferralCodeTask task = new RequestReferralCodeTask(FACEBOOK_TASK); 
					task.execute(this.api);
				}
				break;
			case R.id.shareMessage:
				if (this.referralCodeString != null) {
					GlobalUtil.sendSms(this, this.session.getUserReferralCode());
				} else {
					RequestReferralCodeTask task = new RequestReferralCodeTask(SMS_TASK); 
					task.execute(this.api);
				}
				break;
			case R.id.shareEmail:
				if (this.referralCodeString != null) {
					GlobalUtil.sendEmail(this, null, true, this.session.getUserReferralCode());
				} else {
					RequestReferralCodeTask task = new RequestReferralCodeTask(EMAIL_TASK); 
					task.execute(this.api);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.i("FIN", "FINALIZE CLASS " + getClass() + " " + this);
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton b) {
	}

	/**
	 * Done behaves like the bounce-again button: it returns to MainActivity with CLEAR_TOP and
	 * closes this screen.
	 */
	@Override
	public void onRightButtonClick(Header.HeaderButton b) {
		Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
		finish();
	}

	/**
	 * Takes no params, receives a String referral code, and uses the API object passed to execute.
	 */
	private class RequestReferralCodeTask extends ApiTask<Void, String> {

		private ProgressDialog dialog;
		private String whichTaskString;

		public RequestReferralCodeTask(String whichTaskString) {
			this.dialog = new ProgressDialog(ThanksActivity.this);
			// The tag chooses which share action follows a successful fetch.
			this.whichTaskString = whichTaskString;
		}

		@Override
		protected void onPreExecute(Void... params) {
			super.onPreExecute(params);
			dialog.setMessage(getString(R.string.progress_requesting));
			dialog.show();
			SoftKeyboardUtil.close(ThanksActivity.this);
		}
		
		@Override
		protected ApiRequest<String> getRequest(PassengerApi api, Void... params) {
			return api.newReferralCodeReq();
		}

		@Override
		protected void onPostExecute(ApiResponse<String> result, Void... params) {
			// The dialog is dismissed before branching, so both outcomes clear it.
			this.dialog.dismiss();
			if (!result.hasError()) {
				String referralCode = result.getResponseObject();
				// Stored on the session so the email and SMS senders can read it back through
				// getUserReferralCode.
				session.setPassengerReferralCode(referralCode);
				// A tag that matches none of the four constants still stores the code but starts
				// no share.
				if (whichTaskString.equals(TWITTER_TASK)) {
					startActivity(new Intent(ThanksActivity.this, TwitterLoginActivity.class));
				} else if (whichTaskString.equals(FACEBOOK_TASK)) {
					startActivity(new Intent(ThanksActivity.this, FacebookActivity.class));
				} else if (whichTaskString.equals(EMAIL_TASK)) {
					GlobalUtil.sendEmail(ThanksActivity.this, null, true, session.getUserReferralCode());
				} else if (whichTaskString.equals(SMS_TASK)) {
					GlobalUtil.sendSms(ThanksActivity.this, session.getUserReferralCode());
				}
			} else {
				formManager.setErrorText(R.string.info_error_referral_code, result.getErrorMessage());
			}
		}
	}
}
