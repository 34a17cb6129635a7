package com.jalralia.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalralia.R;

/***
 * Allows us to display either red or green to the user in the form of an error or a correct reponse
 */
public class FormInfoTextView extends TextView {

        //Drawable icons for alerting user that the info is valid or not valid
        private Drawable alertIcon;
        private Drawable tickIcon;
        private Resources res;

        /**
         * Hidden until one of the set methods gives it non-null text.
         */
        public FormInfoTextView(Context context, AttributeSet attrs) {
                super(context, attrs);
                setVisibility(View.GONE);
                
                // Both icons are loaded once and reused on every call.
                alertIcon = getResources().getDrawable(R.drawable.icn_alert);
                tickIcon = getResources().getDrawable(R.drawable.icn_tick);
                res = getResources();

        }
        
        /** shows icon of red and the text in red
         * 
         * @param Text to be displayed
         */
        public void setErrorText(String text)
        {
                set(text, R.drawable.form_alert_red, alertIcon);
        }
        
        /** shows in green that the info is valid and green icon
         * 
         * @param Text to be displayed in green
         */
        public void setInfoText(String text)
        {
                set(text, R.drawable.form_alert_green, tickIcon);       
        }
        
        /** shows red icon and text red
         * 
         * @param errorTextId String resource id of the error to show */
        public void setErrorText(int errorTextId)
        {
                set(res.getString(errorTextId), R.drawable.form_alert_red, alertIcon);  
        }
        /** Shows green icon and text green
         * 
         * @param infoTextId Must be a valid string resource id
         */
        public void setInfoText(int infoTextId)
        {       
                set(res.getString(infoTextId), R.drawable.form_alert_green, tickIcon);
        }
        
        /** Shows in the colour corresponding to resId in the text passed
         * 
         * @param text
         * @param resId Can be a green or red id
         * @param icon Can be green tick or red alert
         */
        private void set(String text, int resId, Drawable icon) {

                //Save padding and drawable padding
                int drawablePadding = this.getCompoundDrawablePadding();
                // Padding is read first because setBackgroundResource can replace the view's
                // padding with the background drawable's padding. Both values are restored after.
                int paddingTop = this.getPaddingTop();
                
                //Set the text, background and compound drawables.
                this.setText(text);
                this.setBackgroundResource(resId);
                this.setCompoundDrawablesWithIntrinsicBounds(
                                icon,
                                null,
                                null,
                                null);
                
                this.setCompoundDrawablePadding(drawablePadding);
                // Left padding is fixed at 20 pixels, not dp. The saved top padding is reused for
                // right and bottom.
                this.setPadding(20, paddingTop, paddingTop, paddingTop);
                
                // If text is null then hide view
                if (text == null) {
                        this.setVisibility(View.GONE);
                } else {
                        this.setVisibility(View.VISIBLE);
                }

        }
}
