/*
 * Static helpers that launch email, SMS and phone-call intents from an Activity and show an error
 * string in the activity's form info view, through showFormError, when no app can handle one. The
 * two support-email methods differ only in subject and report by return value whether the chooser
 * started. The invite helpers fill a referral-code message from resources. callDriver also logs an
 * analytics event before acting.
 */
package com.jalralia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.Html;

import com.jalralia.R;
import com.jalralia.view.activity.FormManager;
import com.jalralia.view.widget.FormInfoTextView;

public class GlobalUtil {
	
	public static boolean sendBalanceEmail(Activity activity, int activityResultCode) {
		// The support address and subject both come from string resources. The chooser is started
		// for a result, so the caller's onActivityResult sees activityResultCode. Returns true
		// once started, false after the error has been shown.
		try{
			String bounceEmail = activity.getString(R.string.bounce_support_email);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { bounceEmail });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject_negative_balance));
			activity.startActivityForResult(Intent.createChooser(emailIntent, activity.getString(R.string.invite_fried_email_client)), activityResultCode);
			return true;
		}
		catch(ActivityNotFoundException exc){
			showFormError(activity, R.string.invite_fried_email_error);
			return false;
		}		
	}

	public static boolean sendBlockedEmail(Activity activity, int activityResultCode) {
		// Same flow as sendBalanceEmail, with the banned-account subject.
		try{
			String bounceEmail = activity.getString(R.string.bounce_support_email);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { bounceEmail });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject_banned_account));
			activity.startActivityForResult(Intent.createChooser(emailIntent, activity.getString(R.string.invite_fried_email_client)), activityResultCode);
			return true;
		}
		catch(ActivityNotFoundException exc){
			showFormError(activity, R.string.invite_fried_email_error);
			return false;
		}		
	}

	public static void sendEmail(Activity activity, final String mailTo, boolean isInvitingFriend, final String referralCode) {
		// The message is formatted before the null check below, so a null referral code still
		// builds a string, but it is never attached.
		final String message = activity.getString(R.string.invite_fried_message_email, referralCode);
		try{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			// Each extra is optional: no recipient when mailTo is null, no subject unless inviting
			// a friend, and no body without a referral code. The HTML body is turned into styled
			// text by Html.fromHtml.
			if (mailTo != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo });
			}
			if(isInvitingFriend){
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_fried_email_subject));
			}
			if(referralCode != null){
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
			}
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.invite_fried_email_client)));
		}
		catch(ActivityNotFoundException exc){
			showFormError(activity, R.string.invite_fried_email_error);
		}
	}

	@SuppressLint("NewApi")
	public static void sendSms(final Activity activity, final String referralCode) {
		final String message = activity.getString(R.string.invite_fried_message_twitter_sms, referralCode);
		try{
			Intent sendIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){ // Telephony.Sms is available from API 19
				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
				// From API 19 the text goes as a plain ACTION_SEND, pinned to the default SMS app
				// when one is set; with none, any app accepting plain-text sends can take it.
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				if (defaultSmsPackageName != null)      // Can be null in case that there is no default app
				{
					sendIntent.setPackage(defaultSmsPackageName);
				}
				activity.startActivity(sendIntent);
			}
			else{
				// Before API 19, the sms: URI with the sms_body extra opens a messaging app
				// prefilled with the text.
				sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("sms:"));
				sendIntent.putExtra("sms_body", message);	
				activity.startActivity(sendIntent);
			}
		}
		catch(ActivityNotFoundException exc){
			showFormError(activity, R.string.invite_friend_sms_error);
		}
	}

	public static void showFormError(Activity activity, int errorMessage) {
		// A fresh FormManager is bound on each call to the view with id formInfoText in the
		// activity's current layout, which must be a FormInfoTextView for the cast to succeed.
		FormManager formManager = new FormManager();
		FormInfoTextView formInfoText = (FormInfoTextView) activity.findViewById(R.id.formInfoText);
		formManager.setFormInfoTextView(formInfoText);
		formManager.setErrorText(errorMessage);
	}
	
	public static void callDriver(Activity activity, String driverPhoneNumber){
		// Logged on every tap, before the number is checked.
		ExternalLogger.getInstance().logEvent("FL05", "Activity: click \"Call\" Driver");
		FormManager formManager = new FormManager();
		FormInfoTextView formInfoText = (FormInfoTextView) activity.findViewById(R.id.formInfoText);
		formManager.setFormInfoTextView(formInfoText);
		if (driverPhoneNumber == null || driverPhoneNumber.length() == 0) {
			formManager.setErrorText(R.string.dialog_driver_info_no_phone_number);
		}
		else {
			try {
				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only with the CALL_PHONE permission. The number is appended
				// unchanged after "tel:".
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + driverPhoneNumber));
				activity.startActivity(callIntent);
			}
			catch (ActivityNotFoundException exc) {
				formManager.setErrorText(R.string.dialog_driver_info_no_phone);
			}
		}
	}

}
