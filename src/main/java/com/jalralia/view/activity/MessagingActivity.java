/*
 * Shows the conversation with one recipient, chosen by the "recipient-id" and "recipient-friendly"
 * intent extras, using the application's shared MessageModel. The list adapter reads that
 * recipient's messages straight from the model, and the activity observes the model: each change
 * posts a list refresh to the main thread and, while the screen is visible, marks the recipient's
 * messages as read. Sending adds the outbound message to the model before the request runs, then
 * sets its status from the response. isPaused is set between onPause and onResume and stops
 * read-marking in that window.
 */
package com.jalralia.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.Message;
import com.jalralia.model.MessageModel;
import com.jalralia.model.UserSession;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.MessageListItem;

import java.util.Observable;
import java.util.Observer;

public class MessagingActivity extends BaseActivity implements Observer{
    private EditText editText;
    private Button sendButton;
    private ListView listView;

    private MessageModel msgModel;
    private String recipientId;
    private String fromFriendlyName;

    private UserSession userSession;

    private PassengerApi passengerApi;
    /**
     * True between onPause and onResume; update() skips marking messages read while it is set, so
     * messages that arrive then stay unread until onResume.
     */
    private boolean isPaused;

    private MessagingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scn_messaging);

        BouncePassenger bouncePassenger = (BouncePassenger)getApplication();
        msgModel = bouncePassenger.getMessageModel();
        userSession = bouncePassenger.getSession();
        passengerApi = bouncePassenger.getPassengerApi();

        // recipientId is the key for every MessageModel call in this class, and the adapter reads
        // it too.
        recipientId = getIntent().getStringExtra("recipient-id");
        fromFriendlyName = getIntent().getStringExtra("recipient-friendly");

        Header header = (Header)findViewById(R.id.header);
        header.setHeaderText(fromFriendlyName);

        adapter = new MessagingAdapter(this, fromFriendlyName, msgModel);
        listView = (ListView)findViewById(R.id.messageList);
        listView.setDivider(null);
        listView.setAdapter(adapter);

        // Send button sends the message to the recipient; it is only enabled when the
        // edit text isn't empty.
        sendButton = (Button)findViewById(R.id.sendButton);
        // Starts disabled because the input starts empty; the TextWatcher below turns it on and
        // off.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editText is assigned further down in onCreate, but clicks only arrive after
                // onCreate returns, so it is set by then. Clearing the input fires onTextChanged
                // with length 0, which disables the button again.
                String msgContent = editText.getText().toString();
                editText.setText("");

                // The sender is "passenger/" plus the user ID, so user ID 42 gives "passenger/42".
                Message message = Message.newOutboundMsg("passenger/" +
                        userSession.getUserID(), msgContent);
                SendMessageTask task = new SendMessageTask(message);
                // The same message goes in as both the constructor argument and the execute
                // parameter: onPreExecute and getRequest read the parameter and onPostExecute
                // reads the field.
                task.execute(passengerApi, message);
            }
        });

        // Text area retrieves user input
        editText = (EditText)findViewById(R.id.messageInput);
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() > 0);
            }

            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        // Marks this conversation read and notifies before registering as an observer, so this
        // first notify does not reach update().
        msgModel.markAllAsRead(recipientId);
        msgModel.notifyObservers();
        msgModel.addObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Messages that arrived while paused are marked read once the screen is back in front.
        msgModel.markAllAsRead(recipientId);
        msgModel.notifyObservers();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        msgModel.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // update() runs on whichever thread notified the model, so the adapter refresh is posted
        // to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        // Only marks messages read while the screen is visible and not finishing.
        if(!isFinishing() && !isPaused) {
            msgModel.markAllAsRead(recipientId);
            msgModel.notifyObservers();
        }
    }

    private class MessagingAdapter extends BaseAdapter {
        private MessageModel msgModel;
        private Context context;
        private String from;

        public MessagingAdapter(Context context, String from, MessageModel messageModel) {
            this.msgModel = messageModel;
            this.context = context;
            this.from = from;
        }

        @Override
        public int getCount() {
            // Count and items come from the model on every call, so notifyDataSetChanged is enough
            // to show new or changed messages.
            return msgModel.numMessages(recipientId);
        }

        @Override
        public Object getItem(int position) {
            return msgModel.get(recipientId, position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list supplies one; every row here is a
            // MessageListItem.
            MessageListItem view = (MessageListItem)convertView;

            if(view == null) {
                view = new MessageListItem(context);
            }

            view.setMessage(
                    from,
                    getCount(),
                    position,
                    msgModel.get(recipientId, position));

            return view;
        }
    }

    private class SendMessageTask extends ApiTask<Message, Message[]> {
        private Message message;

        public SendMessageTask(Message message) {
            this.message = message;
        }

        /**
         * Adding before the request puts the message on screen at once; onPostExecute later only
         * changes its status.
         */
        protected void onPreExecute(Message...message) {
            // Add the message to the local model immediately (see onPostExecute)
            msgModel.add(recipientId, message[0]);
            msgModel.notifyObservers();
        }

        @Override
        protected ApiRequest<Message[]> getRequest(PassengerApi api, Message...message) {
            return api.newSendMessageReq(userSession, recipientId, message[0], msgModel);
        }

        /**
         * hasError() selects FAILED_TO_SEND, otherwise DELIVERED; the message's own observers are
         * notified.
         */
        protected void onPostExecute(ApiResponse<Message[]> response, Message...params) {
            // Update status according to success of the attempt to send
            message.setStatus(response.hasError() ? Message.Status.FAILED_TO_SEND : Message.Status.DELIVERED);

            // Notify observers to update UI
            message.notifyObservers();
        }
    }

}
