/*
 * Builds the About screen: onCreate inflates the layout, initialUI looks up the header, three
 * buttons and the version label, and setUI fills the version text and wires the click handlers, so
 * setUI depends on initialUI having run first. The feedback button hands off to an email chooser,
 * while the terms and privacy buttons both open TermsAndPrivacyActivity, each with its own title
 * and body string. The header's left menu icon toggles the side menu.
 */
package com.jalralia.view.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.view.activity.TermsAndPrivacyActivity;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.ScreenView;

public class AboutScreen extends ScreenView implements Header.HeaderButtonListener {

    /**
     * Kept so that package lookups, string resources and activity launches all go through the
     * hosting activity.
     */
    private Activity activity;
    private Header header;
    private Button sendFeedbackButton;
    private Button termsAndConditionsButton;
    private Button privacyPolicyButton;
    private TextView version;

    public AboutScreen(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.scn_about);
        initialUI();
        setUI();
    }

    public void initialUI() {
        header = (Header) findViewById(R.id.header);
        sendFeedbackButton = (Button) findViewById(R.id.sendFeedback);
        termsAndConditionsButton = (Button) findViewById(R.id.termsConditions);
        privacyPolicyButton = (Button) findViewById(R.id.privacyPolicy);
        version = (TextView) findViewById(R.id.appVersion);
    }

    public void setUI() {
        // Starts empty so that, if the package lookup throws, the formatted label still gets an
        // empty version argument instead of the screen failing.
        String versionName = "";
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            versionName = pm.getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            // Version is optional; show an empty one if it can't be read.
        }
        version.setText(activity.getString(R.string.about_application_version, versionName));


        // Only a left button is configured, which is why onRightButtonClick does nothing.
        header.setLeftButton(Header.HeaderButton.ICN_MENU);
        header.setHeaderButtonListener(this);

        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendEmail(getContext().getString(R.string.about_email_address));
            }
        });

        termsAndConditionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTermsAndPrivacyActivity(getContext().getString(R.string.about_terms_conditions), getContext().getString(R.string.conditions));
            }
        });

        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTermsAndPrivacyActivity(getContext().getString(R.string.about_privacy_policy), getContext().getString(R.string.privacy));
            }
        });

    }

    /**
     * Both legal buttons route here; the extras are keyed "header" and "information", so the
     * receiving activity is given the title and the text under those names.
     */
    public void startTermsAndPrivacyActivity(String header, String information) {
        Intent i = new Intent(getContext(), TermsAndPrivacyActivity.class);
        i.putExtra("header", header);
        i.putExtra("information", information);
        activity.startActivity(i);
    }

    @Override
    public void onLeftButtonClick(Header.HeaderButton button) {
        toggleMenu();
    }

    @Override
    public void onRightButtonClick(Header.HeaderButton button) {

    }

    public void sendEmail(String email) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
            // The message/rfc822 type narrows the chooser to apps that handle email messages; the
            // address is wrapped in a one-element array because EXTRA_EMAIL takes a String array.
            emailIntent.setType("message/rfc822");
            activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
        } catch (ActivityNotFoundException activityException) {
            // If no app can take the intent, the failure is only logged, so the user sees nothing
            // happen.
            Log.e("sending an email", "sending email failed", activityException);
        }
    }

}
