/*
 * An EditText that shows a delete icon at its right edge and empties the field when a touch is
 * released over that icon; every other touch goes to the normal EditText handling.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.jalralia.R;

public class QuickClearEditText extends EditText {

    private Drawable rightDrawable;
    private Rect rightBounds;

    public QuickClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightDrawable = getResources().getDrawable(R.drawable.icn_delete_grey);
        setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release is tested. The hit area runs from the icon's width in from the right
        // edge up to the right padding: width 300, icon 40 and padding 10 accept x from 260 to
        // 290.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            rightBounds = rightDrawable.getBounds();

            final int x = (int) event.getX();
            final int y = (int) event.getY();

            if (x >= (this.getWidth() - rightBounds.width()) && x <= (this.getWidth() - this.getPaddingRight()) &&
                    y >= this.getPaddingTop() && y <= (this.getHeight() - this.getPaddingBottom())) {
                this.setText("");
                // Turning the release into a cancel makes the base class end the gesture without
                // treating it as an ordinary tap.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        rightDrawable = null;
        rightBounds = null;
        super.finalize();
    }

}
