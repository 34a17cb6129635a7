package com.jalralia.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jalralia.R;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.SearchResult;

/** 
 * Shown at the bottom of the screen to tell the user what state the app is in
 * and gives them their options depending on current state.
 * 
 *
 */
public class Footer extends FrameLayout implements View.OnClickListener{
	
	//Holds the type of the button currently shown
	private ButtonType type;
	//Each type of button on the footer
	private FooterButton redButton;
	private FooterButton whiteButton;	
	private FooterButton blueButton;
	private FooterButton whiteButtonTaxi;
	private FooterButton blueButtonTaxi;
	private FooterButton blueShareButton;
	
		
	/**
	 * The listener gets the type stored by the last showView call, not the view that was tapped,
	 * so the type always matches the state on screen.
	 */
	public interface FooterButtonClickListener{
		/** Called when the button specified by type is clicked */
		public void onClick(ButtonType type);		
	}	

	//Holds a listener for button clicks.
	private FooterButtonClickListener m_FooterButtonListener;
	private FooterDriver driverFooter;

	/**
	 * Inflates wgt_footer into this layout. The layout must contain every id looked up below, or
	 * the casts and listener calls fail.
	 */
	public Footer(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.wgt_footer, this);


		// Widget setup.
		redButton = (FooterButton) findViewById(R.id.redButton);
		whiteButton = (FooterButton) findViewById(R.id.whiteButton);
		blueButton = (FooterButton) findViewById(R.id.blueButton);
		whiteButtonTaxi = (FooterButton) findViewById(R.id.whiteButtonTaxi);
		blueButtonTaxi = (FooterButton) findViewById(R.id.blueButtonTaxi);		
		blueShareButton = (FooterButton) findViewById(R.id.blueButtonShare);		
		driverFooter = (FooterDriver) findViewById(R.id.driverFooter);
		
		// whiteButton gets no listener here, so taps on it are never reported. driverFooter's
		// listeners are set only through the two setOnFooterDriver methods.
		redButton.setOnClickListener(this);
		whiteButtonTaxi.setOnClickListener(this);
		blueButtonTaxi.setOnClickListener(this);
		blueButton.setOnClickListener(this);
		blueShareButton.setOnClickListener(this);
	}


	public void setOnFooterDriverClickListener(OnClickListener listener)
	{
		driverFooter.setOnDriverClickListener(listener);
	}
	
	public void setOnFooterDriverCallListener(OnClickListener listener)
	{
		driverFooter.setOnDriverCallClickListener(listener);
	}
	
	
	
	/** Sets the listener to be called when a button is clicked. */
	public void setOnFooterButtonClickListener(FooterButtonClickListener l) {
		m_FooterButtonListener = l;
	}

	
	/** Called whenever one of the buttons is clicked and passes the current button type to the listener. */
	@Override
	public void onClick(View v) {
		// A null type marks a state with nothing to act on (no internet, searching, driver shown),
		// so those taps are dropped. Taps with no listener set are dropped too.
		if(type != null && m_FooterButtonListener != null)
		{
			m_FooterButtonListener.onClick(type);						
		}
		
	}	

	/** Updates the view to show the button matching the journey's edit state and booked status.
	 * 
	 * @param showNegativeBalance Are we in negative or positive balance? If negative, we show the negative balance button.
	 * @param isNetworkAvailable Do we have access to internet, affects edit/book/cancel buttons.
	 */
	public void updateView(Journey journey, boolean isAccountBanned, boolean showNegativeBalance, boolean isNetworkAvailable)
	{
		// Order sets priority: banned, then negative balance, then no network. Each returns before
		// journey is read, so journey is dereferenced only when all three checks pass.
		if(isAccountBanned){
			showAccountBlockedButton();
			return;
		}
		
		if(showNegativeBalance){
			showNegativeBalance();
			return;
		}
		
		if(!isNetworkAvailable)
		{
			showNoInternet();
			return;
		}
		
		// A state with no matching case leaves the previous view and type in place.
		switch(journey.getEditState())
		{
		case NEW_MODIFYING:
			{
			SearchResult lastSearch = journey.getLastSearch();
			boolean isFromSet = journey.hasUserSetFromPoint();
			// A null last search counts as zero drivers. So once the pickup is set, the no-taxis
			// button shows until a search finds at least one driver.
			boolean driversFound = lastSearch != null && lastSearch.getNumDrivers() > 0;
			if(isFromSet && !driversFound){
				showNoTaxisButton();				
			}else{
				showSelectIncompletePoint(journey);
			}
			break;
			}
		case EDIT_CANCELABLE_ONLY:
		case EDIT_MODIFYING:
			showCancelBookingButton();
			break;
		case NEW_SEARCHING:
			showUpdating(false);
			break;
		case EDIT_UPDATING:
			showUpdating(true);
			break;
		case NOT_EDITABLE:
			// A journey that is neither editable nor booked calls no show method, so the previous
			// footer stays.
			if(journey.isBooked()){
			    JobStatus s = journey.getStatus();								
				// Only these two statuses show the driver. Every other booked status shows the
				// share button.
				if(s == JobStatus.DRIVER_ALLOCATED || s == JobStatus.DRIVER_ARRIVED){
					showDriver(journey);
				}else{
					showShareButton();
				}
			}
			break;
		case NEW_COMPLETE:
			{
			SearchResult lastSearch = journey.getLastSearch();
			if(lastSearch != null &&  lastSearch.getNumDrivers() != 0)
			{
				int credits = 100;
				showBookNowButton(credits);
			}else{
				showNoTaxisButton();
			}
			break;
			}
		case EDIT_COMPLETE:
			// A quote of -1 marks a failed update and offers UPDATE_AGAIN. Any other value asks
			// the user to confirm the edit.
			if(journey.getQuote() == -1){
				showUpdateFailed();
			}else{
				showConfirmEdit();
			}
			break;
		// Handled the same as NEW_SEARCHING.
		case NOT_INITIALIZED:
			showUpdating(false);
			break;					
		}	
	}	
	
		
	/** Shows button for user to share their last journey with friends */
	public void showShareButton()
	{
		blueShareButton.setText(R.string.footer_share_header, R.string.footer_share_body);
		showView(blueShareButton, ButtonType.SHARE);				
	}
	
	/** Shows message to the user to tell them that they have no internet access*/
	public void showNoInternet()
	{		
		whiteButton.setText(R.string.footer_no_internet_header, R.string.footer_no_internet_body);
		showView(whiteButton, null);				
	}	
	
	/** Shows the button to book a taxi, with the given credits in the body text */ 
	public void showBookNowButton(int credits)
	{
		blueButtonTaxi.setText(R.string.footer_bookbutton_header, R.string.footer_bookbutton_body, credits);		
		showView(blueButtonTaxi, ButtonType.BOOK_TAXI);		
	}
	
	/**
	 * Shows text only. The null type means taps are not reported.
	 */
	public void showLetsBounceAgain()
	{
		blueButtonTaxi.setText(R.string.footer_bounceagain_header, R.string.footer_bounceagain_body );
		showView(blueButtonTaxi, null);			
	}
	
	public void showNoTaxisButton()
	{		
		
		blueButtonTaxi.setText(R.string.footer_notaxis_header, R.string.footer_notaxis_body );
		showView(blueButtonTaxi, ButtonType.SEARCH_AGAIN);			
	}	
	
	public void showUpdateFailed()
	{
		blueButtonTaxi.setText(R.string.footer_update_failed_header, R.string.footer_update_failed_body );
		showView(blueButtonTaxi, ButtonType.UPDATE_AGAIN);					
	}	
	
	/** Shown after user has edited a booking but not confirmed it. */
	public void showConfirmEdit()
	{
		blueButton.setText(R.string.footer_update_confirm_header, R.string.footer_update_confirm_body);
		showView(blueButton, ButtonType.UPDATE_BOOKING);				
	}	

	/** Shows button for user to clear a negative account balance */
	public void showClearBalanceButton(int toClear)
	{
		// Reuses the cancel header, and formats the book button body with toClear. The null type
		// means taps are not reported.
		redButton.setText(R.string.footer_cancelbutton_header, R.string.footer_bookbutton_body, toClear);
		showView(redButton, null);		
	}	
	
	public void showCancelBookingButton()
	{
		redButton.setText(R.string.footer_cancelbutton_header, R.string.footer_cancelbutton_body);
		showView(redButton, ButtonType.CANCEL_BOOKING);
	}
	
	public void showAccountBlockedButton()
	{
		redButton.setText(R.string.footer_account_banned_header, R.string.footer_account_banned_body);
		showView(redButton, ButtonType.ACCOUNT_BLOCKED);
	}
	
	public void showNegativeBalance()
	{
		redButton.setText(R.string.footer_negative_balance_header, R.string.footer_negative_balance_body);
		showView(redButton, ButtonType.NEGATIVE_BALANCE);
	}
	
	
	/**
	 * isEditing picks the quote-updating text over the searching text. Both leave the type null,
	 * so taps are ignored while this shows.
	 */
	public void showUpdating(boolean isEditing)
	{
		if(isEditing){
			whiteButtonTaxi.setText(R.string.footer_updating_quote_header, R.string.footer_updating_quote_body );	
		}else{
			whiteButtonTaxi.setText(R.string.footer_searching_header, R.string.footer_searching_body );	
		}
		showView(whiteButtonTaxi, null);			
	}
	
	public void showDriver(Journey journey)
	{
		// FooterDriver.updateView dereferences its argument, so the journey must have a driver in
		// these states.
		driverFooter.updateView(journey.getDriver());
		showView(driverFooter,null);				
	}
	
	/** Shown when there is a point that needs choosing. */
	public void showSelectIncompletePoint(Journey j)
	{ 

		// With no unset point, the text stays as it was, but the type is still
		// SELECT_INCOMPLETE_POINT.
		JourneyPoint jp = j.getFirstUnsetPoint();
		if (jp != null)
		{
			// Any point type other than start or end gets the via text.
			if (jp.getPointType() == JourneyPoint.PointType.START_POINT)
			{
				whiteButtonTaxi.setText(R.string.footer_selectpickup_header, R.string.footer_selectpickup_body);
			}
			else if (jp.getPointType() == JourneyPoint.PointType.END_POINT)
			{
				whiteButtonTaxi.setText(R.string.footer_selectdropoff_header, R.string.footer_selectdropoff_body);	
			}
			else
			{
				whiteButtonTaxi.setText(R.string.footer_selectvia_header, R.string.footer_selectvia_body);						
			}	
		}
		showView(whiteButtonTaxi, ButtonType.SELECT_INCOMPLETE_POINT);		
	}
	
	/** Shows only one view at a time and remembers the type to report when a button is clicked
	 * 
	 * @param view View to show; all others are hidden.
	 * @param type The type we need to pass to the listener when the button corresponding to view is clicked*/
	private void showView(View view, ButtonType type)
	{
		// Type and visibility change together, so onClick always reports the state on screen.
		// INVISIBLE keeps each view's layout space, so the footer keeps its size between states. A
		// null view hides everything. Any new button field must be hidden here too.
		this.type = type;
		blueButton.setVisibility(View.INVISIBLE);
		whiteButton.setVisibility(View.INVISIBLE);
		redButton.setVisibility(View.INVISIBLE);
		blueButtonTaxi.setVisibility(View.INVISIBLE);		
		whiteButtonTaxi.setVisibility(View.INVISIBLE);
		driverFooter.setVisibility(View.INVISIBLE);
		blueShareButton.setVisibility(View.INVISIBLE);
		if(view != null){
			view.setVisibility(View.VISIBLE);
		}
		
	}
	
	/** Used to identify which button was clicked. */
	public enum ButtonType
	{
		/** Button to update changes made by user to booking */
		UPDATE_BOOKING,
		/** Button to book a trip*/
		BOOK_TAXI,
		/** Button which shares the last journey */
		SHARE,
		/** Button to cancel a booking */
		CANCEL_BOOKING,
		/** Button to show the account is blocked*/
		ACCOUNT_BLOCKED,
		/** Button that shows account state is negative */
		NEGATIVE_BALANCE,
		/** Button that shows you can search again for jobs*/
		SEARCH_AGAIN,
		/** Button to allow the app to update the Journey edit again*/
		UPDATE_AGAIN,		
		/** Button that allows the incomplete point of the Journey to be added next*/
		SELECT_INCOMPLETE_POINT
	}
	
	
}
