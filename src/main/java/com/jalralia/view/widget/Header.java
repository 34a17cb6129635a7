package com.jalralia.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalralia.R;

/** Header bar showing either a title text or the logo.
 * A listener is used for the clicks. 
 * 
 * Can have an optional left button and optional right button.
 **/
public class Header extends RelativeLayout {
	
	//Logo view of the header and text in it
	private ImageView logoView;
	private TextView textView;
	
	//What we us to place the view in the correct side.
	private ViewGroup leftButtonZone;
	private ViewGroup rightButtonZone;
	
	//Views of the left and right buttons.
	private View leftButtonView;
	private View rightButtonView;
	
	//Holds the background/icons of each of the left and right buttons.
	private HeaderButton leftButton;
	private HeaderButton rightButton;
	
	/** We notify when the left or right click have been made*/
	private HeaderButtonListener headerButtonListener;
	
	/**
	 * Inflates wgt_header. Styleable index 0 is the header text; without it the logo shows.
	 */
	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.wgt_header, this);
	
		leftButtonZone = (ViewGroup) findViewById(R.id.leftButtonZone);
		rightButtonZone = (ViewGroup) findViewById(R.id.rightButtonZone);

	
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Header);
	
		textView = (TextView) findViewById(R.id.headerText);
		logoView = (ImageView) findViewById(R.id.headerLogo);
	        
		// A missing attribute gives null, which selects the logo instead of text.
		setHeaderText(a.getString(R.styleable.Header_headerText));

		// A clickable view consumes its touches, so taps on the bar do not reach views behind it.
		setClickable(true);

		a.recycle();
	}	
	
	/** Sets the text displayed in the header to text corresponding to textId. Hides the logo view*/
	public void setHeaderText(int textId){
		textView.setText(textId);
		logoView.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
	}	
	
	/** Sets the text displayed in the header to text, hides logo view if text not null*/
	public void setHeaderText(String text){
		if(text == null){
            logoView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
		}else{
			logoView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}
	
	/** Sets the listener to be notified on user clicks */
	public void setHeaderButtonListener(HeaderButtonListener headerButtonListener) {
		this.headerButtonListener = headerButtonListener;
	}
	
	/** When a new button is set by one of the set*Button methods this is called, it removes the old
	 * buttons and replaces with the new button
	 * 
	 * @param parent One of the button zones
	 * @param button The button to set on the zone
	 * @param listener an onclick listener which performs the necessary action to this button type
	 * @return The new button we are using*/
	private View setButton(ViewGroup parent, HeaderButton button, OnClickListener listener) {
		// Clears the zone first, so each zone holds at most one button. The text template is
		// inflated with a null root, so its own root layout params are ignored. The template's
		// root must be a TextView for the cast.
		View view;
		parent.removeAllViews();
		if (button.isIconButton()){
			ImageView imageView = new ImageView(getContext());
			//Remove the default background
			imageView.setBackgroundDrawable(null);
			imageView.setImageResource(button.icnResId);
			imageView.setOnClickListener(listener);
			parent.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			view = imageView;
		}else{
			TextView text = (TextView) (inflate(getContext(), button.layout, null));
			text.setText(button.textResId);
			text.setOnClickListener(listener);
			parent.addView(text);
			view = text;
		}
		return view;
	}
	
	/** Sets the button to be used as a right button. */
	public void setRightButton(HeaderButton button){
		// Passing the button already set does nothing, so the existing view and listener are kept.
		// Null empties the zone.
		if (rightButton != button){
			rightButton = button;
			if (button == null){
				rightButtonZone.removeAllViews();
				rightButtonView = null;
			}else{
				rightButtonView = setButton(rightButtonZone, button, new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reads the field when tapped, which is always the button currently set.
						if (headerButtonListener != null) {
							headerButtonListener.onRightButtonClick(rightButton);
						}
					}
				});
				expandTouchArea(rightButtonView);
			}
		}
	}
	
	
	/** Sets the button to be used as a left button.
	 * 
	 * @param button
	 */
	public void setLeftButton(HeaderButton button){
		if (leftButton != button){
			leftButton = button;
			
			if (button == null){
				leftButtonZone.removeAllViews();
				leftButtonView = null;
			}else{
				leftButtonView = setButton(leftButtonZone, button, new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (headerButtonListener != null) {
							headerButtonListener.onLeftButtonClick(leftButton);
						}
					}
				});
				expandTouchArea(leftButtonView);
			}
		}
		// Runs even when the button is unchanged. ICN_MENU is never null, so leftButtonView has
		// been set by this point.
		if (button == HeaderButton.ICN_MENU){
			leftButtonView.setPadding(5, 0, 0, 0);
		}
	}
	
	public View getLeftButtonView(){
		return leftButtonView;
	}
	
	public View getRightButtonView(){
		return rightButtonView;
	}
		
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The delegate bounds come from the parent's size, so they are rebuilt whenever layout
		// changes it.
		if (changed) {
			expandTouchArea(rightButtonView);
			expandTouchArea(leftButtonView);
		}
	}
	
	/**
	 * Expands the touch area of the smallView to the whole of its parent
	 * by setting a touch delegate on the parent.
	 * @param smallView The view we want to make bigger.
	 */
	public static void expandTouchArea(final View smallView) {
		// Null is ignored. Posting defers the work until the parent has been laid out and has a
		// size. The bounds cover the whole parent in its own coordinates. A parent holds one touch
		// delegate, so this replaces any earlier one.
		if (smallView != null) {
			final View parent = (View)smallView.getParent();
			parent.post(new Runnable() {
				@Override
				public void run() {
					Rect bounds = new Rect();
					smallView.getHitRect(bounds);
					bounds.top = 0;
					bounds.left = 0;
					bounds.right = parent.getWidth();
					bounds.bottom = parent.getHeight();
			         if (parent instanceof View) {
			        	 	parent.setTouchDelegate(new TouchDelegate(bounds, smallView));
			         }
				}
			});
		}
	}	

	/** Used everytime user makes some click on header. Listener recieves the button correpsonding to the button clicked  */
	public interface HeaderButtonListener {
		public void onLeftButtonClick(HeaderButton button);
		public void onRightButtonClick(HeaderButton button);
	}
	
	/** Buttons that can be placed in the header. Each is either an icon button
	 * or a text button with the layout and text to display in it.
	 */
	public enum HeaderButton {
		//Icon menu button and via button
		ICN_MENU(-1, -1, R.drawable.icn_menu_button_states),
		/**
		 * Built as a text button: its icnResId is -1.
		 */
		ICN_ADD(R.layout.header_btn_grey_template, R.string.header_button_via, -1),
		
		//Text buttons, each with a layout template and a string to display.
		BUTTON_CANCEL_BLUE(R.layout.header_btn_blue_template, R.string.header_button_cancel, -1),
		BUTTON_CANCEL_GREY(R.layout.header_btn_grey_template, R.string.header_button_cancel, -1),
		/** Button to confirm details*/
		BUTTON_CONFIRM(R.layout.header_btn_blue_template, R.string.header_button_confirm, -1),
		/** Button to edit details*/
		BUTTON_EDIT(R.layout.header_btn_grey_template, R.string.header_button_edit, -1),
		//Displays a blue done
		BUTTON_DONE(R.layout.header_btn_blue_template, R.string.header_button_done, -1),
		//Displays a grey done
		BUTTON_DONE_GREY(R.layout.header_btn_grey_template, R.string.header_button_done, -1),
		//Square grey back button
		BUTTON_BACK_SQUARE(R.layout.header_btn_grey_template, R.string.header_button_back, -1),	
		BUTTON_CLEAR(R.layout.header_btn_blue_template, R.string.header_button_clear, -1),
		BUTTON_LOGIN(R.layout.header_btn_blue_template, R.string.header_button_login, -1),
		BUTTON_NEXT(R.layout.header_btn_blue_template, R.string.header_button_next, -1),	
		BUTTON_ADD(R.layout.header_btn_blue_template, R.string.header_button_add, -1),	
		/** Book button*/
		BUTTON_BOOK(R.layout.header_btn_blue_template, R.string.header_button_book, -1),	
		BUTTON_SEND(R.layout.header_btn_blue_template, R.string.header_button_send, -1),	
		BUTTON_VERIFY(R.layout.header_btn_blue_template, R.string.header_button_verify, -1),
		BUTTON_APPLY(R.layout.header_btn_blue_template, R.string.header_button_apply, -1),
		//Back buttons use the back template
		BUTTON_BACK(R.layout.header_btn_back_template, R.string.header_button_back, -1),
		BUTTON_SAVE(R.layout.header_btn_blue_template, R.string.header_button_save, -1),
		BUTTON_SHARE(R.layout.header_btn_blue_template, R.string.header_button_share, -1),
		BUTTON_BACK_TO_EDIT(R.layout.header_btn_back_template, R.string.header_button_edit_details, -1),
		BUTTON_BACK_TO_ACCOUNT(R.layout.header_btn_back_template, R.string.header_button_account, -1),
		BUTTON_BACK_TO_VERIFY(R.layout.header_btn_back_template, R.string.header_button_verify, -1),
		BUTTON_BACK_TO_SEARCH(R.layout.header_btn_back_template, R.string.header_button_seach, -1),
		BUTTON_BACK_TO_ABOUT(R.layout.header_btn_back_template, R.string.header_button_about, -1),
		BUTTON_BACK_TO_ON_MY_WAY(R.layout.header_btn_back_template, R.string.header_button_on_my_way, -1),
		
		;
		//icnResId is a drawable resource id, layout a layout resource id, textResId a string resource id; -1 when unused
		private int icnResId;
		private int layout;
		private int textResId;

		
		/**
		 * Argument order is layout, text, icon, which differs from the field order.
		 */
		HeaderButton(int layout, int textResId, int icnResId) {
			this.icnResId = icnResId;
			this.layout = layout;
			this.textResId = textResId;
		}

		private boolean isIconButton() {
			return icnResId != -1;
		}
		
		@SuppressWarnings("unused")
		private boolean isTextButton(){
			return textResId != -1;
		}

	}

}
