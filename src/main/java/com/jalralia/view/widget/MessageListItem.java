/*
 * Renders one chat message row by inflating its layout into this vertical LinearLayout and caching
 * the three text views once in the constructor. setMessage then restyles the bubble by list
 * position, fills in the sender and body, and shows or hides the delivery status, so a reused row
 * can be rebound to any message.
 */
package com.jalralia.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.R;
import com.jalralia.model.Message;

public class MessageListItem extends LinearLayout {

    private TextView fromName, text, status;

    public MessageListItem(Context context) {
        super(context);

        inflate(context, R.layout.wgt_message_list_item, this);
        setOrientation(VERTICAL);

        fromName = (TextView)findViewById(R.id.from);
        text = (TextView)findViewById(R.id.text);
        status = (TextView)findViewById(R.id.status);
    }

    public void setMessage(String name, int size, int position, Message message) {
        // Padding is read before the background change and reapplied after it, because setting a
        // background drawable can replace the view's padding with the drawable's own.
        View innerWrapper = findViewById(R.id.innerWrapper);
        int paddingLeft = innerWrapper.getPaddingLeft();
        int paddingTop = innerWrapper.getPaddingTop();
        int paddingRight = innerWrapper.getPaddingRight();
        int paddingBottom = innerWrapper.getPaddingBottom();

        // Only the last row gets the white bubble with black text. With size 5, position 4 is
        // white and positions 0 to 3 are blue with white text.
        if (size -1== position) {
            innerWrapper.setBackgroundResource(R.drawable.speech_white_whole);
            fromName.setTextColor(Color.BLACK);
            text.setTextColor(Color.BLACK);
            status.setTextColor(Color.BLACK);
        } else {
            innerWrapper.setBackgroundResource(R.drawable.speech_blue);
            fromName.setTextColor(Color.WHITE);
            text.setTextColor(Color.WHITE);
            status.setTextColor(Color.WHITE);
        }

        innerWrapper.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);


        if (message.isOutbound()) {
            fromName.setText("Me");
        } else {
            fromName.setText(name);
        }
        text.setText(message.getText());

        // Delivered messages hide the status line. Sending and failed messages show it with the
        // matching string.
        if (message.getStatus() == Message.Status.DELIVERED) {
            status.setVisibility(GONE);
        } else {
            status.setVisibility(VISIBLE);
            if (message.getStatus() == Message.Status.SENDING) {
                status.setText(R.string.messaging_status_sending);
            } else if (message.getStatus() == Message.Status.FAILED_TO_SEND) {
                status.setText(R.string.messaging_status_failed);
            }
        }
    }
}
