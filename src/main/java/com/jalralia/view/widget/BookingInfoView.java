/*
 * Compound view that inflates wgt_booking_info into itself and centres its children. setImages
 * applies the background resource both as this view's own background and as the image of the
 * imageBackground child, and places the second resource in the imageView child.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalralia.R;

public class BookingInfoView extends RelativeLayout {

	private ImageView imageView;
	private ImageView bgView;

	public BookingInfoView(Context context) {
		this(context, null);
	}
	
	public BookingInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.wgt_booking_info, this);
		setGravity(Gravity.CENTER);
		
		imageView = (ImageView) findViewById(R.id.imageView);
		bgView = (ImageView) findViewById(R.id.imageBackground);
	}
	
	public void setImages(int backgroundResId,  int resId) {
		setBackgroundResource(backgroundResId);
		imageView.setImageResource(resId);
		bgView.setImageResource(backgroundResId);
	}

}
