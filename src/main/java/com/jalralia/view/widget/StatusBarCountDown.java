/*
 * A countdown row that pairs a ticker for minutes with a cost label. Styled attributes set the
 * label text and whether the cost part is shown, and StatusBar feeds it time and cost values.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.R;

public class StatusBarCountDown extends LinearLayout {

	private TextView countdownLabel;
	private TextView costView;
	private TickerView tickerView;
	private View costWrapper;

	public StatusBarCountDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.wgt_status_bar_countdown, this);

		countdownLabel = (TextView) findViewById(R.id.countdownLabel);
		costView = (TextView) findViewById(R.id.cost);
		tickerView = (TickerView) findViewById(R.id.tickerView);
		costWrapper = findViewById(R.id.costView);


		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StatusBarCountDown);
		countdownLabel.setText(array.getString(R.styleable.StatusBarCountDown_countdown_label));
		// The cost is shown by default; hiding it also centres the remaining content.
		boolean showCost = array.getBoolean(R.styleable.StatusBarCountDown_countdown_show_cost, true);

		if (!showCost) {
            costWrapper.setVisibility(View.GONE);
			setGravity(Gravity.CENTER);
		} else {
			setGravity(Gravity.CENTER_VERTICAL);
		}

		// Starts at zero minutes and zero cost before any update. The attribute array is recycled
		// only after its values are read.
		showTimeAndCost(0, 0);
		array.recycle();
	}

	public void showBlank() {
		costView.setText("\u00a3--.--");
		tickerView.set(-1, 0);
	}

	public void showSearching() {
		costView.setText("\u00a3--.--");
		tickerView.rapidAnimation();
	}

	public void showTime(int minutes) {
		tickerView.set(minutes, 400);
	}

    public void showTimeAndCost(int minutes, int costUnits) {
        tickerView.set(minutes, 400);

        // A cost of -1 means no price is known and shows the currency symbol with dashes;
        // otherwise 1250 units display as the symbol followed by 12.50.
        if (costUnits != -1) {
            costView.setText(StringFormatters.formatCurrency(costUnits, true));
        } else {
            costView.setText("\u00a3--.--");
        }
    }

}
