/*
 * A list row with an icon, a title and an optional subtitle, inflated from its layout into this
 * LinearLayout. The setters write straight into the cached child views, with overloads for
 * resource ids and direct values.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.R;

public class RefineAddressListItem extends LinearLayout {

    private TextView titleText;
    private ImageView imageView;
    private TextView subTitleText;

    public RefineAddressListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.wgt_refine_address_listitem, this);
        setGravity(Gravity.CENTER_VERTICAL);
        imageView = (ImageView) findViewById(R.id.icon);
        titleText = (TextView) findViewById(R.id.titleText);
        subTitleText = (TextView) findViewById(R.id.subTitleText);
        // The subtitle starts hidden, so rows without one take no space until a setter shows it.
        subTitleText.setVisibility(GONE);
    }

    public void setIcon(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setIcon(int resId) {
        imageView.setImageResource(resId);
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setTitle(String txt) {
        titleText.setText(txt);
    }

    public void setSubTitle(String txt) {
        subTitleText.setText(txt);
        // A null string hides the subtitle again, while an empty string still shows an empty line.
        if (txt == null) {
            subTitleText.setVisibility(GONE);
        } else {
            subTitleText.setVisibility(VISIBLE);
        }
    }

    public void setSubTitle(int resId) {
        subTitleText.setText(resId);
        // A resource id always makes the subtitle visible.
        subTitleText.setVisibility(VISIBLE);
    }

}
