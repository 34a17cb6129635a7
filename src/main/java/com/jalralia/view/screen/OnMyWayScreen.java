/*
 * Settings screen for the on-my-way feature, backed by a private preferences file: a toggle stored
 * under use-on-my-way and a favourite contact label read from email-address. Everything is set up
 * in the constructor. Tapping the label opens OnMyWayContactActivity for a result, and
 * onActivityResult shows the address it sends back.
 */
package com.jalralia.view.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalralia.R;
import com.jalralia.view.activity.ActivityRes;
import com.jalralia.view.activity.OnMyWayContactActivity;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.ScreenView;

public class OnMyWayScreen extends ScreenView implements Header.HeaderButtonListener {
	private TextView emailTxt;
	private SharedPreferences prefs;

	public OnMyWayScreen(final Activity activity) {
		super(activity);

		setContentView(R.layout.scn_on_my_way);

		// The flag defaults to on when it was never saved; a missing address leaves the layout's
		// own label text.
		prefs = activity.getSharedPreferences("on-my-way", Context.MODE_PRIVATE);
		String email = prefs.getString("email-address", null);
		boolean isOn = prefs.getBoolean("use-on-my-way", true);

		ToggleButton button = (ToggleButton) findViewById(R.id.toggleButton);
		button.setChecked(isOn);
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle change is written at once with a synchronous commit.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("use-on-my-way", isChecked);
				editor.commit();
			}
		});

		emailTxt = (TextView) findViewById(R.id.favouriteContact);
		if (email != null) {
			emailTxt.setText(email);
		}

		emailTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, OnMyWayContactActivity.class);
				// Request code 1 is not checked on return; only the result code decides what
				// happens.
				activity.startActivityForResult(intent, 1);
			}

		});

		Header header = (Header) findViewById(R.id.header);
		header.setLeftButton(Header.HeaderButton.ICN_MENU);
		header.setHeaderButtonListener(this);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Result code sent back by the contact picker
		if (resCode == ActivityRes.ON_MY_WAY_CONTACT_CHANGED) {
			// The address comes from the returned intent's email-address extra; other result codes
			// leave the label unchanged.
			String email = data.getStringExtra("email-address");
			emailTxt.setText(email);
		}
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		toggleMenu();
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {

	}

}
