/*
 * Shows one journey point as a selectable row: a from/to/via label, either a two-line address or a
 * single prompt, and a right-hand delete button. setJourneyPoint binds the view to a JourneyPoint
 * and registers it as an Observer, so changes to the point reach update, which posts updateTexts
 * onto the main thread. updateUI sets button visibility from the editable flag, the selected state
 * and whether the point has a user-set position. updateTexts picks the text layout from the
 * point's address state. Both do nothing until a point is bound, and clearObservers detaches the
 * view from its point.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.Place;

import java.util.Observable;
import java.util.Observer;

public class JourneyPointView extends LinearLayout implements Observer {
    /**
     * Starts true; JourneyPointsList sets it per row from the journey's edit state, and both the
     * delete click and the right zone's visibility depend on it.
     */
    private boolean editable = true;
    private JourneyPoint journeyPoint;
    private JourneyPoint.AddressState addressState;
    private TextView addressTextArea, addressTextStreet, tapToSearchTextArea;
    private View doubleTextView;
    private ImageView button;
    private View rightButtonZone;
    private JourneyPointViewListener journeyPointViewListener;
    private TextView toFromViaLabel;

    public JourneyPointView(Context context) {
        super(context);

        inflate(context, R.layout.wgt_journey_point_view, this);

        addressTextArea = (TextView) findViewById(R.id.addressTextArea);
        addressTextStreet = (TextView) findViewById(R.id.addressTextStreet);
        tapToSearchTextArea = (TextView) findViewById(R.id.singleTextView);
        button = (ImageView)findViewById(R.id.rightButton);
        doubleTextView = findViewById(R.id.doubleTextView);
        rightButtonZone = findViewById(R.id.rightButtonZone);

        // A delete click is forwarded only while a listener is set and the row is editable;
        // otherwise it is ignored.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (journeyPointViewListener != null && editable) {
                    journeyPointViewListener.onRightClicked(journeyPoint);
                }
            }
        });

        toFromViaLabel = (TextView)findViewById(R.id.toFromVia);

        this.setBackgroundResource(R.drawable.journey_selector_states);

        // Runs before any point is bound, so updateUI and updateTexts return at once here; the
        // first real texts and button states come from setJourneyPoint.
        setEditable(true);
    }

    /**
     * Refreshes the button visibility as well as the texts, because this flag decides whether the
     * right zone is shown at all.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        updateUI();
        updateTexts();
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setSelected(boolean selected) {
        // Re-evaluates the delete button, whose visibility depends on the selected state.
        super.setSelected(selected);
        updateUI();
    }

    void setJourneyPointViewListener(JourneyPointViewListener journeyPointViewListener) {
        this.journeyPointViewListener = journeyPointViewListener;
    }

    public void setJourneyPoint(JourneyPoint journeyPoint) {
        // Rebinding the same instance does nothing, so repeated updateList calls add no duplicate
        // observer registrations and do not reset the label.
        if (this.journeyPoint != journeyPoint) {
            // The previous point is unsubscribed so its later changes no longer repaint this row.
            if (this.journeyPoint != null) {
                this.journeyPoint.deleteObserver(this);
            }

            this.journeyPoint = journeyPoint;
            // Cleared so updateTexts reads the state fresh from the new point.
            addressState = null;
            // The argument must be non-null: it is subscribed here and then read for its point
            // type.
            this.journeyPoint.addObserver(this);

            switch (journeyPoint.getPointType()) {
                case START_POINT:
                    toFromViaLabel.setText(R.string.geo_point_from);
                    break;
                case END_POINT:
                    toFromViaLabel.setText(R.string.geo_point_to);
                    break;
                case VIA_POINT:
                    toFromViaLabel.setText(R.string.geo_point_via);
                    break;
                // Any other point type leaves the label text as it was.
                default:
                    break;
            }

            updateUI();
            updateTexts();
        }
    }

    public void clearObservers() {
        if (journeyPoint != null) {
            journeyPoint.deleteObserver(this);
        }
    }

    private void updateUI() {
        if (journeyPoint!=null) {
            // the delete button is enabled when the UI is editable
            // the element is active and
            // the journeyPoint is able to be deleted -> set lon lat exists
            boolean showDelete = isSelected() &&
                    editable &&
                    journeyPoint.hasUserSetLonLat();

            button.setVisibility(showDelete?VISIBLE:INVISIBLE);
            // INVISIBLE rather than GONE keeps the zone's space, so read-only rows keep the same
            // layout width as editable ones.
            rightButtonZone.setVisibility(editable?VISIBLE:INVISIBLE);
        }
    }

    public JourneyPoint getJourneyPoint() {
        return journeyPoint;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observable notifies on whichever thread changed the point, so the text update is posted
        // to the main looper, where the TextViews may be touched.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateTexts();
            }
        });
    }

    private void updateTexts() {
        if (journeyPoint!=null) {
            addressState = journeyPoint.getAddressState();
            // SEARCHING, FAILED and FOUND use the two-line street/area layout and hide the single
            // prompt; NOT_INITIALISED shows only the prompt. Any other value, including null,
            // leaves the views as they were.
            if (addressState == JourneyPoint.AddressState.SEARCHING) {
                addressTextStreet.setText(R.string.geo_point_searching_title);
                addressTextArea.setText(null);
                tapToSearchTextArea.setVisibility(View.GONE);
                doubleTextView.setVisibility(View.VISIBLE);

            } else if (addressState == JourneyPoint.AddressState.FAILED) {
                addressTextStreet.setText(R.string.geo_point_searching_failed);
                addressTextArea.setText(R.string.geo_point_searching_tryagain);
                tapToSearchTextArea.setVisibility(View.GONE);
                doubleTextView.setVisibility(View.VISIBLE);

            } else if (addressState == JourneyPoint.AddressState.FOUND) {
                // StringFormatters turns the found place into the street line and the area line.
                Place place = journeyPoint.getPlace();
                addressTextStreet.setText(StringFormatters.formatAddressLine(place));
                addressTextArea.setText(StringFormatters.formatAreaLine(place));
                tapToSearchTextArea.setVisibility(View.GONE);
                doubleTextView.setVisibility(View.VISIBLE);

            } else if (addressState == JourneyPoint.AddressState.NOT_INITIALISED) {
                tapToSearchTextArea.setText(R.string.geo_point_to_init);
                tapToSearchTextArea.setVisibility(View.VISIBLE);
                doubleTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callbacks to the owning list; the delete button reports through onRightClicked with the
     * bound point.
     */
    interface JourneyPointViewListener {
        void onLeftClicked(JourneyPoint point);
        void onRightClicked(JourneyPoint point);
    }
}
