/*
 * A plain TextView subclass for menu items; it adds no behaviour of its own.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SlideMenuItem extends TextView {

    public SlideMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
