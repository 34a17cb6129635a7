/*
 * Shows a driver's name, registration, a vehicle description and optional photos, with message,
 * call and done buttons. Message and call both go through the dialog's own onClick, which
 * dismisses the dialog and then forwards the click to the listener set with
 * setDriverDialogListener. Done only dismisses. The listener is read at click time, so it can be
 * set any time after construction.
 */
package com.jalralia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.model.DriverDetails;

public class DriverDialog extends Dialog implements View.OnClickListener {
	private DriverDetails driver;
	private DriverDialogListener driverDialogListener;

	// Interface for activity receiving notifications
	public interface DriverDialogListener {
		/**
		 * Called after the dialog has already been dismissed.
		 */
		public void onMessageClicked();

		public void onCallClicked();
	}

	public DriverDialog(Context context, DriverDetails driverdetails) {
		super(context, R.style.Theme_CustomDialog);
		setContentView(R.layout.dialog_driver_info);

		// Built by plain concatenation, so colour "Red", make "Ford" and model "Focus" give "Red,
		// Ford Focus", and a null field shows up as the text "null".
		String carInfo = driverdetails.getVehicleColor() + ", "
				+ driverdetails.getVehicleMake() + " "
				+ driverdetails.getVehicleModel();
		setText(driverdetails.getName(), R.id.driverName);
		setText(driverdetails.getVehicleRegistration(), R.id.carReg);
		setText(carInfo, R.id.carType);

		View msg = findViewById(R.id.msgButtonWrapper);
		View call = findViewById(R.id.callButtonWrapper);
		View done = findViewById(R.id.doneButton);

		msg.setOnClickListener(this);
		call.setOnClickListener(this);

		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DriverDialog.this.dismiss();
			}

		});

		driver = driverdetails;

		ImageView driverImg = (ImageView) findViewById(R.id.driverImage);
		ImageView vehicleImg = (ImageView) findViewById(R.id.vehicleImage);

		// With no bitmap, each image view keeps whatever the layout gives it.
		if (driverdetails.getPhotoBitmap() != null) {
			driverImg.setImageBitmap(driverdetails.getPhotoBitmap());

		}

		if (driverdetails.getCarBitmap() != null) {
			vehicleImg.setImageBitmap(driverdetails.getCarBitmap());
		}
	}

	@Override
	public void onClick(View v) {
		// Dismisses before notifying, and with no listener set, message and call only close the
		// dialog.
		DriverDialog.this.dismiss();
		if (driverDialogListener != null) {
			if (v.getId() == R.id.msgButtonWrapper) {
				driverDialogListener.onMessageClicked();
			}
			if (v.getId() == R.id.callButtonWrapper) {
				driverDialogListener.onCallClicked();
			}
		}
	}

	public void setDriverDialogListener(
			DriverDialogListener driverDialogListener) {
		this.driverDialogListener = driverDialogListener;
	}

	/**
	 * Assumes viewID names a TextView in dialog_driver_info; any other id fails the cast or gives
	 * a null view.
	 */
	private void setText(String str, int viewID) {
		TextView text = (TextView) findViewById(viewID);
		text.setText(str);
	}
}
