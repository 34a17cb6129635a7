/*
 * Enables or disables action views depending on whether their required text fields are empty, and
 * sends info and error messages to a single FormInfoTextView. Every registered field reports its
 * text changes back to this one watcher. Each change re-checks all registered views, not only the
 * view that the changed field belongs to. The info view has to be set before any message method is
 * called.
 */
package com.jalralia.view.activity;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.jalralia.view.widget.FormInfoTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormManager implements TextWatcher {

	/**
	 * Maps each controlled view to the fields that must all hold text before that view is enabled.
	 */
	private Map<View, List<TextView>> requiredFields;
	private FormInfoTextView formInfoTextView;

	public FormManager() {
		requiredFields = new HashMap<View, List<TextView>>();
	}
	
	public void setFormInfoTextView(FormInfoTextView formInfoTextView) {
		this.formInfoTextView = formInfoTextView;
	}
	
	public void setErrorText(String text) {
		formInfoTextView.setErrorText(text);
	}
	
	public void setInfoText(String text) {
		formInfoTextView.setInfoText(text);
	}
	
	public void setErrorText(int textId) {
		formInfoTextView.setErrorText(textId);
	}
	
	public void setErrorText(int textId, String serverError) {
		// With a server message the shown text reads "resource text - server message"; with null,
		// only the resource text is shown.
		if(serverError != null){
			final Resources res = formInfoTextView.getContext().getResources();
			String text = res.getString(textId);
			formInfoTextView.setErrorText(text + " - " + serverError);
		} else{
			formInfoTextView.setErrorText(textId);
		}
	}

	public void setInfoText(int textId) {
		formInfoTextView.setInfoText(textId);
	}
	
	/**
	 * Will cause this view to be disabled unless all required fields have text.
	 */
	public void registerRequiredField(View view, TextView required) {
		List<TextView> list = requiredFields.get(view);
		if(list == null){
			list = new ArrayList<TextView>();
			requiredFields.put(view, list);
		}
		list.add(required);
		required.addTextChangedListener(this);
		// The state is checked straight away, so the view is correct from registration rather than
		// from the first keystroke.
		setEnabled();
	}

	@Override
	public void afterTextChanged(Editable s) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setEnabled();
	}

	private void setEnabled() {
		for(View view : requiredFields.keySet()){
			List<TextView> text = requiredFields.get(view);
			boolean fulfilled = true;
			for(TextView editText : text){
				// Only length is tested, so whitespace counts as text: a field holding a single
				// space satisfies the check.
				if(editText.getText().length() == 0){
					fulfilled = false;
					break;
				}
			}
			view.setEnabled(fulfilled);
		}
	}
	
	
	
}
