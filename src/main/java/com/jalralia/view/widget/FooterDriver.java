package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.model.DriverDetails;

/** This footer driver has the option to call driver, it holds an image of the driver along with name, reg and car
 * and allows us to set onClick listeners*/
public class FooterDriver extends LinearLayout{
	
	//Used to set on click listeners
	private View callView;
	//Image of the driver, set only when a thumbnail is available
	private ImageView imageView;
	private TextView driverName;
	private TextView reg;
	private TextView car;
	
	/**
	 * Inflates wgt_footer_driver into this layout. All four ids below must exist in it.
	 */
	public FooterDriver(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        inflate(context, R.layout.wgt_footer_driver, this);
        
        // Widget setup.
        callView = findViewById(R.id.callButton);
        imageView = (ImageView) findViewById(R.id.driverImage);        
        driverName = (TextView) findViewById(R.id.driverName);
        reg = (TextView) findViewById(R.id.reg);
        car = (TextView) findViewById(R.id.car);
    }
	
	/** Adds a on call click listener we can use to tell app we need to call the driver */
	public void setOnDriverCallClickListener(OnClickListener listener){
		callView.setOnClickListener(listener);
	}
	
	/** on click listener for entire layout*/
	public void setOnDriverClickListener(OnClickListener listener)
	{
		// The call view has its own listener, so taps on it go to that listener, not this one.
		setOnClickListener(listener);
	}
	
	
	/** Sets the details to be displayed as name, registration and car. If the image is valid then this is shown
	 * 
	 * @param driverDetails Details of the driver to show 
	 */
	public void updateView(DriverDetails driverDetails)
	{
		// Java string concatenation writes "null" for a missing make or model.
		String car = driverDetails.getVehicleMake() + " " + driverDetails.getVehicleModel();
		// A missing thumbnail leaves the previously set image in place. It is not cleared.
		if(driverDetails.getThumbnailBitmap() != null)
		{
			imageView.setImageBitmap(driverDetails.getThumbnailBitmap());
		}
		
		driverName.setText(driverDetails.getName());
		reg.setText(driverDetails.getVehicleRegistration());
		this.car.setText(car);
	}
}
