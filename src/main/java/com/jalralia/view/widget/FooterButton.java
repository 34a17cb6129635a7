package com.jalralia.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.R;

/**
* Allows both the header and body to be set and in general to be passed a layout of the text as what to display
* 
*
*/
public class FooterButton extends LinearLayout{	

	//What we use to change the text.
	private TextView header;
	private TextView body;

	/**
	 * Text, gravity and colour come from R.styleable.FooterButton. The indices below must follow
	 * that styleable's attribute order.
	 */
	public FooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.wgt_footer_button, this);
        
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FooterButton);
        // Widget setup.
        header = (TextView) findViewById(R.id.header);
        body = (TextView) findViewById(R.id.body);
                    
        // Index 0 defaults to true, which centres both lines. False aligns them left.
        boolean vCenterJustify = a.getBoolean(R.styleable.FooterButton_centerJustify, true);

        
        header.setGravity(vCenterJustify ? Gravity.CENTER : Gravity.LEFT);
        body.setGravity(vCenterJustify ? Gravity.CENTER : Gravity.LEFT);
        
        String headerText = a.getString(R.styleable.FooterButton_headerText);
        String bodyText = a.getString(R.styleable.FooterButton_subText);
        header.setText(headerText);
        body.setText(bodyText);
         
        // White counts as not set: only a non-white colour overrides the layout's text colour, so
        // an explicit white keeps the layout colour.
        int color = a.getColor(R.styleable.FooterButton_footerTextColor, Color.WHITE); 
        if(color != Color.WHITE){
        	header.setTextColor(color);
        	body.setTextColor(color);
        }
       //Release the styled attributes
        a.recycle(); 
        
    }
	
	/** 
	 * Sets the text of the footer button to that passed in
	 * 
	 * @param headerResId A string resource to display in header  
	 * @param bodyResId A string resource to display in body
	 */
	public void setText(int headerResId, int bodyResId){
		header.setText(headerResId);
		body.setText(bodyResId);
	}	
	
	
	
	/** Sets the text for a header and body but body is set using the varargs passed for
	 * formatting.
	 * 
	 * @param headerResId A string resource to display in header
	 * @param bodyResId A string resource of the format "... %d ... %s ... %s ..." with the arguments
	 * passed in and placed into the body accordingly
	 * @param args The arguments to use for format, type must correspond with bodyResId.
	 */
	public void setText(int headerResId, int bodyResId, Object... args){
		header.setText(headerResId);
		Resources res = getResources();
		String text = res.getString(bodyResId, args);
		this.body.setText(text);
	}
		
}
