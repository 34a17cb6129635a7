package com.jalralia.view.screen;

import android.app.Activity;
import android.view.View;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiUnauthorizedListener;
import com.jalralia.model.UserSession;
import com.jalralia.view.dialog.AlertDialog;
import com.jalralia.view.widget.ScreenView;

/**
 * Screen that shows a dialog when the API reports an unauthorized response
 * and clears the session once the dialog is dismissed.
 */
public class BaseScreenView extends ScreenView implements ApiUnauthorizedListener {
    /**
     * One dialog per screen, reused so that repeated unauthorized responses never stack dialogs.
     */
    private AlertDialog dialog;

    public BaseScreenView(Activity activity) {
        super(activity);
        this.dialog = new AlertDialog(activity);
        dialog.setTitle(R.string.dialog_unauthorized_user_title);
        dialog.setMessage(R.string.dialog_unauthorized_user_msg);
        // The dialog cannot be cancelled, so OK is the only way out. That guarantees
        // onUnauthorizedDialogDismissed runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton1(R.string.dialog_button_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // send the event as dialog dismissed
                onUnauthorizedDialogDismissed();
            }
        });
    }

    /**
     * synchronized together with the isShowing check means responses arriving at the same time
     * show the dialog once.
     */
    @Override
    public synchronized void onUnauthorizedResponse() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /*
     * Override this method to handle when unauthorized dialog is dismissed
     */
    protected void onUnauthorizedDialogDismissed() {
        // By default, dismissing the dialog clears the stored session.
        BouncePassenger app = ((BouncePassenger) getActivity().getApplication());
        UserSession session = app.getSession();
        session.clearSession();
    }
}
