/*
 * A floating dialog with a title, a message and up to two buttons. Both buttons stay hidden until
 * setButton1 or setButton2 gives them a label. A button given no callback uses the dialog itself
 * as its listener, and that listener only dismisses the dialog.
 */
package com.jalralia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalralia.R;

public class AlertDialog extends Dialog implements View.OnClickListener {

	private TextView title;
	private TextView text;
	private Button left;
	private Button right;

	public AlertDialog(Context context) {

		super(context, R.style.Theme_FloatingDialog);
		// Clears the window background so only what the layout draws is visible behind the dialog
		// content.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		setContentView(R.layout.dialog_alert);

		title = (TextView) findViewById(R.id.title);
		text = (TextView) findViewById(R.id.text);
		left = (Button) findViewById(R.id.leftButton);
		right = (Button) findViewById(R.id.rightButton);

		// Hidden by default, so a dialog that never calls setButton1 or setButton2 shows no
		// buttons at all.
		left.setVisibility(View.GONE);
		right.setVisibility(View.GONE);

	}

	public void setTitle(String string) {

		title.setText(string);

	}

	@Override
	public void setTitle(int id) {

		title.setText(id);

	}

	public void setMessage(String string) {

		text.setText(string);

	}

	public void setMessage(int id) {

		text.setText(id);

	}

	public void setButton1(int id, View.OnClickListener callback) {

		left.setText(id);
		// A supplied callback replaces the default dismiss entirely, so that callback must close
		// the dialog itself if it should close.
		left.setOnClickListener(callback == null ? AlertDialog.this : callback);
		left.setVisibility(View.VISIBLE);

	}

	public void setButton2(int id, View.OnClickListener callback) {

		right.setText(id);
		right.setOnClickListener(callback == null ? AlertDialog.this : callback);
		right.setVisibility(View.VISIBLE);

	}

	/**
	 * Default listener for buttons set up with a null callback; it just closes the dialog.
	 */
	@Override
	public void onClick(View v) {

		dismiss();

	}

}
