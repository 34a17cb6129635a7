/*
 * Shows the About screen: a header whose left button closes the screen, plus three buttons that
 * all route to onClick. Feedback hands an e-mail address to GlobalUtil.sendEmail, while terms and
 * privacy each start TermsAndPrivacyActivity with a title and a body string. onCreate sets the
 * layout before initialUI looks up the views, and setUI then wires listeners onto the views that
 * initialUI stored.
 */
package com.jalralia.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalralia.R;
import com.jalralia.utils.GlobalUtil;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;

/**
 * Header menu icon on the left, but tapping it only finishes this screen. Feedback opens an e-mail
 * chooser; terms and privacy open TermsAndPrivacyActivity; see onClick.
 */
public class AboutActivity extends BaseActivity implements HeaderButtonListener, View.OnClickListener {
    
    private Header header;
    private Button sendFeedbackButton;
    private Button termsAndConditionsButton;
    private Button privacyPolicyButton;
    
    /**
     * Holds this activity once onCreate sets it, and serves as the context for sendEmail and
     * startActivity in onClick.
     */
    private Activity activity;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scn_about);
        activity = this;
        
        // initialUI must run before setUI, because setUI dereferences the header and button fields
        // that initialUI fills; both need setContentView to have run first.
        initialUI();
        setUI();
    }
    
    public void initialUI() {
        header = (Header)findViewById(R.id.header);
        sendFeedbackButton = (Button) findViewById(R.id.sendFeedback);
        termsAndConditionsButton = (Button) findViewById(R.id.termsConditions);
        privacyPolicyButton = (Button) findViewById(R.id.privacyPolicy);
    }
    
    public void setUI() {
        header.setLeftButton(HeaderButton.ICN_MENU);
        header.setHeaderButtonListener(this);
        
        sendFeedbackButton.setOnClickListener(this);
        termsAndConditionsButton.setOnClickListener(this);
        privacyPolicyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Terms and privacy pass the title as "header" and the body as "information". Feedback
        // opens the e-mail chooser, as on AboutScreen.
        Intent intent;
        switch (v.getId()) {
            case R.id.sendFeedback:
                // Feedback uses the address from R.string.about_email_address, and nothing is
                // started from here.
                GlobalUtil.sendEmail(activity, getString(R.string.about_email_address), false, null);
                break;
            case R.id.termsConditions:
                intent = new Intent(this, TermsAndPrivacyActivity.class);
                intent.putExtra("header", getString(R.string.about_terms_conditions));
                intent.putExtra("information", getString(R.string.conditions));
                activity.startActivity(intent);
                break;
            case R.id.privacyPolicy:
                intent = new Intent(this, TermsAndPrivacyActivity.class);
                intent.putExtra("header", getString(R.string.about_privacy_policy));
                intent.putExtra("information", getString(R.string.privacy));
                activity.startActivity(intent);
                break;
        }

    }
    
    @Override
    public void onLeftButtonClick(HeaderButton button) {
        finish();
    }

    /**
     * setUI sets no right header button, so this callback has no work to do.
     */
    @Override
    public void onRightButtonClick(HeaderButton button) {
    }

}
