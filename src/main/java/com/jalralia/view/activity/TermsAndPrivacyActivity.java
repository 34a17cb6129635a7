/*
 * Shows a title and an HTML body passed as the "header" and "information" extras, with a back
 * button that closes the screen.
 */
package com.jalralia.view.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.view.widget.Header;

public class TermsAndPrivacyActivity extends BaseActivity implements Header.HeaderButtonListener {

	private Header header;
	private String headerString;
	
	private TextView textView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_privacy);
		initialUI();
	}
	
	public void initialUI() {
		headerString = getIntent().getStringExtra("header");
		header = (Header) findViewById(R.id.header);
		header.setLeftButton(Header.HeaderButton.BUTTON_BACK_TO_ABOUT);
		header.setHeaderButtonListener(this);
		header.setHeaderText(headerString);
		
		textView = (TextView) findViewById(R.id.privacy_policy);
		// Html.fromHtml turns the markup in the extra into styled text for the TextView.
		textView.setText(Html.fromHtml(getIntent().getStringExtra("information")));
	}
	
	@Override
	public void onLeftButtonClick(Header.HeaderButton b) {
		this.finish();
	}

	/**
	 * No right button is set in initialUI, so there is nothing to handle here.
	 */
	@Override
	public void onRightButtonClick(Header.HeaderButton b) {
	}
}
