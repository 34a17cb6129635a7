/*
 * Shows the signed-in user's account details and reacts to changes in the current journey.
 * onCreate binds the two sets of detail fields (card and cash), registers this screen as an
 * observer of the journey and caches its booked state; onDestroy removes that observer. updateView
 * must be called with a UserSession before the buttons are used, because it stores the session
 * that onClick reads and chooses which detail block and card button are visible. When the
 * journey's booked state flips, update re-runs updateView on the UI thread, and logout is disabled
 * while a journey is booked.
 */
package com.jalralia.view.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.model.Journey;
import com.jalralia.model.UserSession;
import com.jalralia.poller.JobInProgressPoller;
import com.jalralia.view.activity.ChangePasswordActivity;
import com.jalralia.view.activity.ConfirmPasswordActivity;
import com.jalralia.view.activity.MainActivity;
import com.jalralia.view.activity.RegisterCardActivity;
import com.jalralia.view.activity.RegisterDetailsActivity;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.ScreenView;

import java.util.Observable;
import java.util.Observer;

public class AccountLoggedInScreen extends ScreenView implements Header.HeaderButtonListener, View.OnClickListener,
		Observer {

	private MainActivity activity;
	private EditText nameCard;
	private EditText mobileCard;
	private EditText emailCard;
	private EditText nameCash;
	private EditText mobileCash;
	private EditText emailCash;
	private TextView cardNumberText;
	private Button logoutButton;
	private Journey journey;
	/**
	 * Last booked state seen, used by update to ignore notifications that do not change it.
	 */
	private boolean isBooked;
	/**
	 * Set only in updateView; null until that method first runs.
	 */
	private UserSession session;


	public AccountLoggedInScreen(MainActivity activity, Journey journey) {
		super(activity);
		this.activity = activity;
		this.journey = journey;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scn_account);

		nameCard = (EditText) findViewById(R.id.editTextNameCard);
		emailCard = (EditText) findViewById(R.id.editTextEmailCard);
		mobileCard = (EditText) findViewById(R.id.editTextMobileCard);
		nameCash = (EditText) findViewById(R.id.editTextNameCash);
		emailCash = (EditText) findViewById(R.id.editTextEmailCash);
		mobileCash = (EditText) findViewById(R.id.editTextMobileCash);
		cardNumberText = (TextView) findViewById(R.id.cardNumberText);

		// Registered here and removed in onDestroy, so the journey stops calling back into this
		// screen once it is destroyed.
		journey.addObserver(this);
		isBooked = journey.isBooked();

		Header header = (Header) findViewById(R.id.header);
		header.setLeftButton(Header.HeaderButton.ICN_MENU);
		header.setRightButton(Header.HeaderButton.BUTTON_EDIT);
		header.setHeaderButtonListener(this);
		
		logoutButton = (Button) findViewById(R.id.buttonLogout);

		findViewById(R.id.addCardButton).setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		findViewById(R.id.changePassword).setOnClickListener(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Observer callbacks can arrive off the UI thread, so the view update is posted with
		// runOnUiThread; only a change between booked and not booked triggers it.
		if (journey.isBooked() != isBooked) {
			isBooked = journey.isBooked();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateView(session);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		journey.deleteObserver(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addCardButton) {
			// A password account registers a card directly; other sessions first go through the
			// details form, prefilled with the stored name, mobile and email. Both paths use
			// request code 1.
			if (session.isPasswordAccountSession()) {
				Intent intent = new Intent(activity, RegisterCardActivity.class);
				activity.startActivityForResult(intent, 1);
			} else {
				Intent intent = new Intent(activity, RegisterDetailsActivity.class);
				intent.putExtra("name", session.getUserName());
				intent.putExtra("mobile", session.getUserMobile());
				intent.putExtra("email", session.getUserEmail());
				activity.startActivityForResult(intent, 1);
			}
		}
		if (v.getId() == R.id.buttonLogout) {
			session.clearSession();

			// With a booked journey, the job poller is stopped and the journey cleared before
			// observers are notified, so observers see the cleared journey.
			if (journey.isBooked()) {
				BouncePassenger bounce = (BouncePassenger) getContext().getApplicationContext();
				JobInProgressPoller poller = bounce.getJobInProgressPoller();
				poller.onStop();
				journey.clear();
				journey.notifyObservers();
			}
		}
		if (v.getId() == R.id.changePassword) {
			Intent intent = new Intent(activity, ChangePasswordActivity.class);
			activity.startActivity(intent);
		}
	}

	public void updateView(UserSession session) {
		this.session = session;
		// The cash and password checks are independent; a session matching neither leaves the
		// detail blocks and card buttons as they were and only updates the logout button.
		if (session.isCashAccountSession()) {
			findViewById(R.id.addCardButton).setVisibility(View.VISIBLE);
			findViewById(R.id.editCardButton).setVisibility(View.GONE);
			findViewById(R.id.myDetailsCashSession).setVisibility(View.VISIBLE);
			findViewById(R.id.myDetailsCardSession).setVisibility(View.GONE);
			setUserDetails(session.getUserName(), session.getUserMobile(), session.getUserEmail());
		}

		if (session.isPasswordAccountSession()) {
			if (session.hasCardRegistered()) {
				// Only the card digits follow a fixed mask; for example, digits "4242" display as
				// "**** **** **** 4242".
				cardNumberText.setText("**** **** **** " + session.getCardDigits());
				findViewById(R.id.addCardButton).setVisibility(View.GONE);
				findViewById(R.id.editCardButton).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.addCardButton).setVisibility(View.VISIBLE);
				findViewById(R.id.editCardButton).setVisibility(View.GONE);
			}
			findViewById(R.id.myDetailsCashSession).setVisibility(View.GONE);
			findViewById(R.id.myDetailsCardSession).setVisibility(View.VISIBLE);
			setUserDetails(session.getUserName(), session.getUserMobile(), session.getUserEmail());
		}
		
		// Re-evaluated on every call, including the one from update when the booked state flips,
		// so logout is re-enabled once the journey is no longer booked.
		if (journey.isBooked()) {
			logoutButton.setEnabled(false);
		} else {
			logoutButton.setEnabled(true);
		}
	}

	/**
	 * Both the card and the cash field sets get the same values, so whichever block updateView
	 * made visible shows the user's details.
	 */
	private void setUserDetails(String name, String mobile, String email) {
		nameCard.setText(name);
		emailCard.setText(email);
		mobileCard.setText(mobile);
		nameCash.setText(name);
		emailCash.setText(email);
		mobileCash.setText(mobile);
	}

	@Override
	public void onLeftButtonClick(Header.HeaderButton button) {
		toggleMenu();
	}

	@Override
	public void onRightButtonClick(Header.HeaderButton button) {
		// The header's edit button leads to ConfirmPasswordActivity rather than making the fields
		// editable in place.
		activity.startActivity(new Intent(activity, ConfirmPasswordActivity.class));
	}

}
