/*
 * Lets the user add a building name or number to a place received as the "place" parcelable extra.
 * The screen shows the place's two formatted address lines and pre-fills the editor from its
 * subThoroughfare. Done returns a clone of the place under "place" with RESULT_OK, and Back
 * returns RESULT_CANCELED; both finish the activity. The soft keyboard is closed whenever the
 * activity pauses.
 */
package com.jalralia.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.model.Place;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;
import com.jalralia.view.widget.SoftKeyboardUtil;
import com.jalralia.view.widget.StringFormatters;

    public class RefinePlaceActivity extends BaseActivity {
        private EditText editText;

        private Place place;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_search_refine);

            // Every later step reads place without a null check, so the launching intent must
            // carry it.
            place = getIntent().getParcelableExtra("place");

            Header header = (Header) findViewById(R.id.header);
            header.setLeftButton(HeaderButton.BUTTON_BACK_TO_SEARCH);
            header.setRightButton(HeaderButton.BUTTON_DONE);
            header.setHeaderButtonListener(new HeaderButtonListener() {
                @Override
                public void onRightButtonClick(HeaderButton buttonId) {
                    // The result is a clone; building text is set only when the field is
                    // non-empty, so an empty field returns the clone with its cloned value.
                    Place refinedPlace = place.clone();
                    if (editText.getText().length() > 0) {
                        refinedPlace.setBuildingNameNumber(editText.getText().toString());
                    }

                    Intent intent = new Intent();
                    intent.putExtra("place", refinedPlace);
                    setResult(RESULT_OK, intent);

                    finish();
                }

                @Override
                public void onLeftButtonClick(HeaderButton buttonId) {
                    setResult(RESULT_CANCELED);

                    finish();
                }
            });

            View deleteButton = findViewById(R.id.deleteIcon);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the field means Done will not set a building name or number.
                    editText.setText(null);
                }
            });

            TextView addressLine1 = (TextView) findViewById(R.id.addressLine1);
            TextView addressLine2 = (TextView) findViewById(R.id.addressLine2);

            addressLine1.setText(StringFormatters.formatAddressLine(place));
            addressLine2.setText(StringFormatters.formatAreaLine(place));

            editText = (EditText) findViewById(R.id.editText);

            // Pre-fill the edit text with the place's subThoroughfare
            if (place.getSubThoroughfare() != null) {
                editText.setText(place.getSubThoroughfare());
            } else {
                editText.setText(place.getSubThoroughfare());
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Logs the class and instance under tag "FIN" when the object is finalized.
            Log.i("FIN", "FINALIZE CLASS " + getClass() + " " + this);
        }

        @Override
        protected void onPause() {
            super.onPause();

            // Closes the keyboard so it does not stay open on the next screen.
            SoftKeyboardUtil.close(this);
        }
    }
