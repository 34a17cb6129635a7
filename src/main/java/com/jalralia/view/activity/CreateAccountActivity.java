/*
 * Shows the account-creation screen by handing a CreateAccountScreen to the wrapper before the
 * wrapper's onCreate runs.
 */
package com.jalralia.view.activity;

import android.os.Bundle;

import com.jalralia.view.screen.CreateAccountScreen;

public class CreateAccountActivity extends ScreenWrapperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setView(new CreateAccountScreen(this));
		super.onCreate(savedInstanceState);
	}
}
