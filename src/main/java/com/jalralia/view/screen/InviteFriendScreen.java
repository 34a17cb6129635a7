/*
 * Screen that lets a passenger share a referral code through Twitter, Facebook, SMS or email.
 * onCreate binds the views, and onShow re-reads the session, API client and cached referral code
 * from the application object; both then apply the logged-in or logged-out look. Only the
 * logged-in state attaches this screen as click listener to the four share buttons. onClick logs
 * an analytics event and either opens the share target straight away or, with no cached code,
 * first fetches one through RequestReferralCodeTask, which stores it in the session and then
 * performs the same share.
 */
package com.jalralia.view.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.jalralia.utils.ExternalLogger;
import com.jalralia.utils.GlobalUtil;
import com.jalralia.view.activity.FacebookActivity;
import com.jalralia.view.activity.FormManager;
import com.jalralia.view.activity.TwitterLoginActivity;
import com.jalralia.view.widget.FormInfoTextView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.ScreenView;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class InviteFriendScreen extends ScreenView implements Header.HeaderButtonListener, View.OnClickListener {

	/**
	 * Tags telling RequestReferralCodeTask which share action to run once the code arrives;
	 * onPostExecute compares them with equals.
	 */
	private static final String TWITTER_TASK = "twitterTask";
	private static final String FACEBOOK_TASK = "facebookTask";
	private static final String EMAIL_TASK = "emailTask";
	private static final String SMS_TASK = "smsTask";
	private ImageButton twitterButton, facebookButton, emailButton, messageButton;
	/**
	 * Receives the info text view in onCreate and shows referral request errors there.
	 */
	private FormManager formManager = new FormManager();
	private Activity activity;
	private UserSession session;
	private TextView shareNowTextView, emailTextView, smsTextView, twitterTextView, facebookTextView, inviteFriend;
	/**
	 * Code cached from the session in onCreate and onShow; null means onClick must ask the server
	 * first.
	 */
	private String referralCodeString;
	private PassengerApi api;
	private BouncePassenger bounce;
	private Header header;
	private FormInfoTextView formInfoText;

	public InviteFriendScreen(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.scn_invite_friend);
		formInfoText = (FormInfoTextView) findViewById(R.id.formInfoText);
		// The application object is cast to BouncePassenger to reach the shared session and API
		// client.
		bounce = (BouncePassenger) getActivity().getApplication();

		session = bounce.getSession();
		api = bounce.getPassengerApi();
		referralCodeString = session.getUserReferralCode();

		header = (Header) findViewById(R.id.header);

		twitterButton = (ImageButton) findViewById(R.id.shareTwitter);
		facebookButton = (ImageButton) findViewById(R.id.shareFacebook);
		messageButton = (ImageButton) findViewById(R.id.shareMessage);
		emailButton = (ImageButton) findViewById(R.id.shareEmail);
		inviteFriend = (TextView) findViewById(R.id.text_invite_friend);
		shareNowTextView = (TextView) findViewById(R.id.text_share_now);
		facebookTextView = (TextView) findViewById(R.id.facebook);
		twitterTextView = (TextView) findViewById(R.id.twitter);
		smsTextView = (TextView) findViewById(R.id.sms);
		emailTextView = (TextView) findViewById(R.id.email);

		// Must happen before any request, so that error text has a view to appear in.
		formManager.setFormInfoTextView(formInfoText);

		// The look depends on whether a passenger session exists.
		if (session.hasPassengerSession()) {
			showLoggedInState();
		} else {
			showLoggedOutState();
		}

	}

	@Override
	public void onShow() {
		// Re-read on every show, so that a session change made while the screen was away is
		// reflected here.
		session = bounce.getSession();
		api = bounce.getPassengerApi();
		referralCodeString = session.getUserReferralCode();
		// Inside a wrapped activity the header gets no menu button or listener from this screen.
		if (isWrappedActivity() == false) {
			header.setLeftButton(Header.HeaderButton.ICN_MENU);
			header.setHeaderButtonListener(this);
		}
		
		if (session.hasPassengerSession()) {
			showLoggedInState();
		} else {
			showLoggedOutState();
		}
		
		// With no registered card, the invite heading is replaced by another string resource.
		if(!session.hasCardRegistered()){
			inviteFriend.setText(R.string.booking_invite_fried);
		}
	}

	/**
	 * Blue icons and labels and a visible share prompt; all four buttons get this screen as
	 * listener, and onClick tells them apart by view id.
	 */
	public void showLoggedInState() {
		twitterButton.setBackgroundResource(R.drawable.icn_share_twitter_blue);
		facebookButton.setBackgroundResource(R.drawable.icn_share_facebook_blue);
		emailButton.setBackgroundResource(R.drawable.icn_share_mail_blue);
		messageButton.setBackgroundResource(R.drawable.icn_share_message_blue);

		emailButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);

		shareNowTextView.setVisibility(View.VISIBLE);
		emailTextView.setTextColor(getResources().getColor(R.color.text_blue));
		smsTextView.setTextColor(getResources().getColor(R.color.text_blue));
		facebookTextView.setTextColor(getResources().getColor(R.color.text_blue));
		twitterTextView.setTextColor(getResources().getColor(R.color.text_blue));

	}

	/**
	 * Grey icons and labels and a hidden share prompt; the listeners are cleared, so taps on the
	 * buttons have no handler.
	 */
	public void showLoggedOutState() {
		twitterButton.setBackgroundResource(R.drawable.icn_share_twitter_grey);
		facebookButton.setBackgroundResource(R.drawable.icn_share_facebook_grey);
		emailButton.setBackgroundResource(R.drawable.icn_share_mail_grey);
		messageButton.setBackgroundResource(R.drawable.icn_share_message_grey);

		emailButton.setOnClickListener(null);
		twitterButton.setOnClickListener(null);
		facebookButton.setOnClickListener(null);
		messageButton.setOnClickListener(null);

		shareNowTextView.setVisibility(View.INVISIBLE);
		emailTextView.setTextColor(getResources().getColor(R.color.text_gray));
		smsTextView.setTextColor(getResources().getColor(R.color.text_gray));
		facebookTextView.setTextColor(getResources().getColor(R.color.text_gray));
		twitterTextView.setTextColor(getResources().getColor(R.color.text_gray));


	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		// Mirrors onShow: the menu is toggled only when the screen is not inside a wrapped
		// activity.
		if(isWrappedActivity() == false){
			toggleMenu();
		}
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
	}

	@Override
	public void onClick(View v) {

		System.out.println("GET REFERRAL CODE " + referralCodeString);

		// Each branch logs its event first, so the event is recorded even when a code request
		// follows or fails.
		switch (v.getId()) {

		case R.id.shareTwitter:
			trackFlurryShareTwitter();
			// A cached code goes straight to the share; otherwise the request task runs and
			// performs this same share on success. Example: a null code after a Facebook tap runs
			// RequestReferralCodeTask(FACEBOOK_TASK), which opens FacebookActivity once the code
			// is stored.
			if (referralCodeString != null) {
				activity.startActivity(new Intent(activity, TwitterLoginActivity.class));
			} else {
				new RequestReferralCodeTask(TWITTER_TASK).execute(api);
			}
			break;
		case R.id.shareFacebook:
			trackFlurryShareFacebook();
			if (referralCodeString != null) {
				activity.startActivity(new Intent(activity, FacebookActivity.class));
			} else {
				new RequestReferralCodeTask(FACEBOOK_TASK).execute(api);
			}
			break;
		case R.id.shareMessage:
			trackFlurryShareMessage();
			if (referralCodeString != null) {
				// The code passed on is read again from the session, not from the cached field.
				GlobalUtil.sendSms(activity, session.getUserReferralCode());
			} else {
				new RequestReferralCodeTask(SMS_TASK).execute(api);
			}
			break;
		case R.id.shareEmail:
			trackFlurryShareEmail();
			if (referralCodeString != null) {
				GlobalUtil.sendEmail(activity, null, true, session.getUserReferralCode());
			} else {
				new RequestReferralCodeTask(EMAIL_TASK).execute(api);
			}
			break;
		}

	}

	/**
	 * Fetches a referral code behind a progress dialog; the type arguments give no call parameters
	 * and a String result. The tag passed to the constructor picks the follow-up action.
	 */
	private class RequestReferralCodeTask extends ApiTask<Void, String> {

		private ProgressDialog dialog;
		private String whichTaskString;

		public RequestReferralCodeTask(String whichTaskString) {
			// The dialog is built against the hosting activity when the task is created, before
			// execute is called.
			this.dialog = new ProgressDialog(getActivity());
			this.whichTaskString = whichTaskString;
		}

		@Override
		protected void onPreExecute(Void... params) {
			super.onPreExecute(params);
			dialog.setMessage(getContext().getString(R.string.progress_requesting));
			dialog.show();
			// The keyboard is closed while the dialog covers the screen.
			SoftKeyboardUtil.close(getActivity());
		}

		@Override
		protected ApiRequest<String> getRequest(PassengerApi api, Void... param) {
			return api.newReferralCodeReq();
		}

		@Override
		protected void onPostExecute(ApiResponse<String> result, Void... param) {
			dialog.dismiss();
			// On success the new code goes into the session first, so the share paths below, which
			// read session.getUserReferralCode(), get it.
			if (result.hasError() == false) {
				String referralCode = result.getResponseObject();
				session.setPassengerReferralCode(referralCode);

				// An unknown tag stores the code but starts no share.
				if (whichTaskString.equals(TWITTER_TASK)) {
					activity.startActivity(new Intent(activity, TwitterLoginActivity.class));
				} else if (whichTaskString.equals(FACEBOOK_TASK)) {
					activity.startActivity(new Intent(activity, FacebookActivity.class));
				} else if (whichTaskString.equals(EMAIL_TASK)) {
					GlobalUtil.sendEmail(activity, null, true, session.getUserReferralCode());
				} else if (whichTaskString.equals(SMS_TASK)) {
					GlobalUtil.sendSms(activity, session.getUserReferralCode());
				}

			} else {
				// Failure shows the referral error string together with the response's error
				// message through the form manager, and nothing is shared.
				formManager.setErrorText(R.string.info_error_referral_code, result.getErrorMessage());

			}
		}
	}

	/**
	 * Each tracker sends a fixed event code and description to ExternalLogger; the four differ
	 * only in those two strings.
	 */
	private void trackFlurryShareTwitter() {

		String code = "FL06";
		String description = "Activity: Menu > \"Invite a friend\"/Twitter";

		ExternalLogger.getInstance().logEvent(code, description);

	}

	private void trackFlurryShareFacebook() {

		String code = "FL07";
		String description = "Activity: Menu > \"Invite a friend\"/Facebook";

		ExternalLogger.getInstance().logEvent(code, description);

	}

	private void trackFlurryShareMessage() {

		String code = "FL08";
		String description = "Activity: Menu > \"Invite a friend\"/SMS";

		ExternalLogger.getInstance().logEvent(code, description);

	}

	private void trackFlurryShareEmail() {

		String code = "FL09";
		String description = "Activity: Menu > \"Invite a friend\"/email";

		ExternalLogger.getInstance().logEvent(code, description);

	}

}
