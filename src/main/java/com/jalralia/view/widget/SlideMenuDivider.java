/*
 * A TextView used as a menu divider, given the notification divider background when it is created.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalralia.R;

public class SlideMenuDivider extends TextView {

    public SlideMenuDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.notification_divider_bg);
    }
}
