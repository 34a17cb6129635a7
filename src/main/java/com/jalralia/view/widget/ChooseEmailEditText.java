/*
 * An e-mail text field with a button to its right: the row lays both out horizontally, and a tap
 * on the button is passed to whichever ChooseEmailListener was set last. The text and hint methods
 * just forward to the inner EditText.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * An e-mail field with a button beside it that asks the listener to pick a contact's address.
 */
public class ChooseEmailEditText extends LinearLayout {

	public interface ChooseEmailListener {
		void onChooseEmail();
	}

	private final EditText editText;
	private ChooseEmailListener listener;

	public ChooseEmailEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// A width of 0 with weight 1 lets the field take all the width the button leaves over.
		addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		ImageButton chooseButton = new ImageButton(context);
		chooseButton.setImageResource(android.R.drawable.ic_menu_add);
		chooseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No listener set yet means a tap does nothing.
				if (listener != null) {
					listener.onChooseEmail();
				}
			}
		});
		addView(chooseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setChooseEmailListener(ChooseEmailListener listener) {
		this.listener = listener;
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}
}
