/*
 * Keeps a vertical list of JourneyPointView rows in step with a Journey and tracks which row is
 * selected. updateList reuses existing rows by index, creates rows for extra points, and
 * unsubscribes and removes surplus rows. It then selects the journey's editable point, or else the
 * last row, and applies the journey's edit state. Row clicks and delete-button clicks come back
 * here and go to the JourneyPointListListener as select, refine-search or delete events. Clicks
 * call that listener without a null check, so it has to be set before rows are clicked.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalralia.model.Journey;
import com.jalralia.model.JourneyPoint;

public class JourneyPointsList extends LinearLayout implements View.OnClickListener {
    private JourneyPointListListener journeyPointListListener;
    private JourneyPointView selected;

    public JourneyPointsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setJourneyPointListListener(JourneyPointListListener journeyPointListListener) {
        this.journeyPointListListener = journeyPointListListener;
    }

    /**
     * Shared by every row created in updateList; it forwards row button callbacks to the list
     * listener.
     */
    private JourneyPointView.JourneyPointViewListener listener = new ButtonListener();

    public void setEditState(Journey.EditState editState) {
        // For an existing journey the first row stays read-only and the rest are editable. New
        // journeys make every row editable, and the last two states lock all rows and disable the
        // list.
        switch (editState) {
            case EDIT_MODIFYING:
            case EDIT_UPDATING:
            case EDIT_COMPLETE:
                setEnabled(true);
                // first one not editable
                JourneyPointView first = (JourneyPointView) getChildAt(0);
                first.setEditable(false);
                for (int i=1; i < getChildCount(); i++) {
                    JourneyPointView view = (JourneyPointView)getChildAt(i);
                    view.setEditable(true);
                }
                break;

            case NOT_INITIALIZED:
            case NEW_MODIFYING:
            case NEW_SEARCHING:
            case NEW_COMPLETE:
                setEnabled(true);
                // all are editable
                for (int i=0; i < getChildCount(); i++) {
                    JourneyPointView view = (JourneyPointView)getChildAt(i);
                    view.setEditable(true);
                }
                break;

            case EDIT_CANCELABLE_ONLY:
            case NOT_EDITABLE:
                setEnabled(false);
                for (int i=0; i < getChildCount(); i++) {
                    JourneyPointView view = (JourneyPointView)getChildAt(i);
                    view.setEditable(false);
                }

            default:
                break;
        }
    }

    public void updateList(Journey journey) {
        int i;
        // Row i always shows point i: existing rows are rebound, and only points past the current
        // child count get a new row.
        for (i=0; i < journey.getNumJourneyPoints(); i++) {
            JourneyPoint point = journey.getJourneyPoint(i);
            JourneyPointView view;

            if (i < getChildCount()) {
                view = (JourneyPointView)getChildAt(i);
                view.setJourneyPoint(point);
            }
            else {
                view = new JourneyPointView(getContext());
                view.setJourneyPoint(point);
                // New rows get both the row click handler and the button listener; reused rows
                // keep the ones set when they were created.
                view.setOnClickListener(this);
                view.setJourneyPointViewListener(listener);
                addView(view, i);
                invalidate();
            }

            // Selection is matched by reference against the journey's editable point.
            if (point == journey.getEditablePoint()) {
                setSelectedView(view);
            }
        }

        // removing shifts the following children down, so the index stays put
        for (i=journey.getNumJourneyPoints(); i < getChildCount(); ) {
            JourneyPointView view = (JourneyPointView)getChildAt(i);
            // Unregistered before removal so the removed view stops getting point updates. A
            // removed selection is dropped, so the fallback below selects again.
            view.clearObservers();
            if (view == selected) selected = null;
            removeViewAt(i);
            invalidate();
        }

        // Fallback when no earlier or matched selection survived: with 3 rows and none selected,
        // the row at index 2 becomes selected.
        if (selected==null && getChildCount() > 0) {
            setSelectedView((JourneyPointView)getChildAt(getChildCount()-1));
        }

        // Applied last so that rows created or rebound above also get their editable flag.
        setEditState(journey.getEditState());
    }

    public void setSelectedView(JourneyPointView view) {
        if (selected != null) {
            selected.setSelected(false);
        }

        // Selecting a row also refreshes its delete button through JourneyPointView.setSelected.
        view.setSelected(true);
        selected = view;
    }

    /**
     * Detaches every row from its point, so no bound point keeps notifying a row of a discarded
     * list.
     */
    public void clearObservers() {
        for (int i=0; i < getChildCount(); i++) {
            JourneyPointView view = (JourneyPointView)getChildAt(i);
            view.clearObservers();
        }
    }

    @Override
    public void onClick(View v) {
        JourneyPointView view = (JourneyPointView)v;
        // Captured before the selection changes. For an unselected row B, a first click selects B
        // and reports onSelected. A second click on B, now selected, reports onRefineSearch if B
        // is editable.
        boolean isViewSelected = view.isSelected();

        if (!view.isSelected()) {
            setSelectedView(view);
            journeyPointListListener.onSelected(view.getJourneyPoint());
        }

        if (view.isEditable()) {
            if (isViewSelected) {
                journeyPointListListener.onRefineSearch(view.getJourneyPoint());
            }
        }

    }

    /**
     * Turns row button callbacks into list events: left asks for a refined search, right deletes
     * that point.
     */
    private class ButtonListener implements JourneyPointView.JourneyPointViewListener {
        @Override
        public void onLeftClicked(JourneyPoint point) {
            journeyPointListListener.onRefineSearch(point);
        }

        @Override
        public void onRightClicked(JourneyPoint point) {
            journeyPointListListener.onPointDeleted(point);
        }
    }

    public interface JourneyPointListListener {
        void onRefineSearch(JourneyPoint point);
        void onPointDeleted(JourneyPoint point);
        void onSelected(JourneyPoint point);
    }
}
