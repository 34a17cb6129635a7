/*
 * Shows the invite-friend screen by handing an InviteFriendScreen to the wrapper before the
 * wrapper's onCreate runs.
 */
package com.jalralia.view.activity;

import android.os.Bundle;

import com.jalralia.view.screen.InviteFriendScreen;

public class InviteFriendActivity extends ScreenWrapperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setView(new InviteFriendScreen(this));
		super.onCreate(savedInstanceState);
	}
}
