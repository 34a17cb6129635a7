package com.jalralia.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.AccountData;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.Journey;
import com.jalralia.model.UserSession;
import com.jalralia.view.activity.tasks.PopularPlacesTask;
import com.jalralia.view.activity.tasks.RecentPlacesTask;
import com.jalralia.view.activity.tasks.RestoreCurrentJob;
import com.jalralia.view.screen.AboutScreen;
import com.jalralia.view.screen.AccountLoggedInScreen;
import com.jalralia.view.screen.CreateAccountScreen;
import com.jalralia.view.screen.InviteFriendScreen;
import com.jalralia.view.screen.JobQuoteScreen;
import com.jalralia.view.screen.OnMyWayScreen;
import com.jalralia.view.screen.VoucherScreen;
import com.jalralia.view.widget.ScreenView;
import com.jalralia.view.widget.SlideMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * App's GPS enabled home screen. The current journey and menu is displayed by default.
 */
public class MainActivity extends LocationAwareActivity implements Observer{
    /**
     * Application object; session, journey, API and popular places all come from it.
     */
    private BouncePassenger bounce;

    // Screens that are displayed in the menu. Need to be members so we can monitor their lifecycle.
    private AccountLoggedInScreen accountLoggedIn;
    private ScreenView accountLoggedOut;

    // Session and journey objects
    private Journey journey;
    private UserSession session;
    private PassengerApi api;

    private SlideMenu menu;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the manifest's application class to be BouncePassenger, or this cast throws.
        bounce = ((BouncePassenger)getApplication());
        session = bounce.getSession();
        journey = bounce.getJourney();
        api = bounce.getPassengerApi();

        // Fetch popular places and places the user has recently used
        loadAsyncData();

        // Both account screens live outside the menu. setAccountScreen attaches one of them under
        // menuAccount, depending on the session.
        accountLoggedIn = new AccountLoggedInScreen(this, journey);
        accountLoggedOut = new CreateAccountScreen(this);

        menu = new SlideMenu(this);

        // The menu is created just once; each menu item has a screen attached to it.
        menu.putView(R.id.menuHome, new JobQuoteScreen(this, bounce), false, null, null);
        // The voucher screen is the only menu screen given the session and API.
        menu.putView(R.id.menuVoucher, new VoucherScreen(this), true, session, api);
        menu.putView(R.id.menuOnWay, new OnMyWayScreen(this), false, null, null);
        menu.putView(R.id.menuAbout, new AboutScreen(this), false, null, null);
        menu.putView(R.id.menuInviteFriend, new InviteFriendScreen(this), false, null, null);

        // Give the screens a chance to initialise...
        accountLoggedIn.onCreate(savedInstanceState);
        accountLoggedOut.onCreate(savedInstanceState);

        menu.showScreen(R.id.menuHome);
        menu.forwardOnCreate(savedInstanceState);

        accountLoggedIn.updateView(session);

        // Must come before setAccountScreen, which looks up menu items with findViewById and would
        // get null before the content view is set.
        setContentView(menu);

        // Registered before the first setAccountScreen call, so any later session change refreshes
        // the menu.
        session.addObserver(this);
        setAccountScreen(session);

        // check that GooglePlayServices are installed
        int gpStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Without Play services the app does not run: the error dialog finishes this activity
        // however it is closed.
        if(gpStatus != ConnectionResult.SUCCESS) {
            showGooglePlayErrorDialog(gpStatus);
        }
    }

    private void showGooglePlayErrorDialog(int errorCode) {
        // The result for request code 1 arrives in onActivityResult and is forwarded to the menu
        // screens like any other.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1);
        // Prevents a stray touch from closing the dialog. Back still cancels it, and that also
        // finishes the activity.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                MainActivity.this.finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MainActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Load popular places and, for a logged-in passenger, account details and recent places
     */
    private void loadAsyncData() {
        // If a passenger is already logged in then some additional data is fetched
        if(session.hasPassengerSession()) {
            // Load the details of the account (vouchers,card on file..)
            LoadAccountDetailsTask account = new LoadAccountDetailsTask(session);
            // Account details and recent places need a passenger session and are skipped when
            // logged out.
            account.execute(bounce.getPassengerApi());

            // load recently stoped at places
            RecentPlacesTask task = new RecentPlacesTask(session);
            task.execute(bounce.getPassengerApi());
        }

        // Load the spots the app is about to display
        PopularPlacesTask popTask = new PopularPlacesTask(bounce.getPopularPlaces());
        // Popular places load whether or not anyone is logged in.
        popTask.execute(bounce.getPassengerApi());
    }

    /**
     * Refreshes the account menu entry on the main thread when the session changes.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Observable calls update on whichever thread notified, so the view change is posted to
        // the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                setAccountScreen(session);
            }
        });
    }

    /**
     * Updates the menu screen behind Login/Logout
     * @param session
     */
    public void setAccountScreen(UserSession session) {
        // Vouchers are enabled only with a card registered. A logged-in passenger without a card
        // sees the add-card label. Each call replaces the screen under menuAccount.
        TextView voucherItem = (TextView) findViewById(R.id.menuVoucher);
        voucherItem.setEnabled(session.hasCardRegistered());
        TextView menuItem = (TextView) findViewById(R.id.menuAccount);
        if(session.hasPassengerSession()) {
            menu.putView(R.id.menuAccount, accountLoggedIn, false, null, null);
            menuItem.setText(session.hasCardRegistered()? R.string.menu_account_logged_in : R.string.menu_addcard);
        } else {
            menu.putView(R.id.menuAccount, accountLoggedOut, false, null, null);
            menuItem.setText(R.string.menu_account);
        }

        accountLoggedIn.updateView(session);
    }

    /**
     * Forwards the result of launched actions - Login/Signup etc. - to the menu screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        menu.forwardActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLocationUpdate(Location curr, Location last) {
        super.onLocationUpdate(curr, last);

        menu.forwardOnLocationUpdate(curr, last);
    }

    /**
     * Handle the back button to collapse the menu
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;

        // Back closes an open menu and consumes the event. Otherwise default handling applies.
        if(keyCode == KeyEvent.KEYCODE_BACK && menu.isOpen()) {
            menu.toggle();
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }

        return retValue;
    }

    @Override
    protected void onDestroy() {
        // The session belongs to the application and outlives this activity. Without removal it
        // would keep notifying a destroyed activity.
        session.deleteObserver(this);
        menu.forwardOnDestroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        menu.forwardOnPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        menu.forwardOnResume();

        super.onResume();

        // Re-fetch the application object on resume and refresh its auto dispatch state.
        bounce = (BouncePassenger) getApplication();
        bounce.updateAutoDispatch();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Screens write into the same bundle before the activity saves its own state.
        menu.forwardOnSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        menu.forwardOnLowMemory();

        super.onLowMemory();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Loads the account details of the logged-in passenger and restores the current job if needed.
     */
    public class LoadAccountDetailsTask extends ApiTask<Void, AccountData> {
        private UserSession userSession;

        public LoadAccountDetailsTask(final UserSession session) {
            userSession = session;
        }

        protected ApiRequest<AccountData> getRequest(PassengerApi api, Void...unused) {
            return api.newGetAccountReq();
        }

        protected void onPostExecute(ApiResponse<AccountData> response, Void...unused) {
            // On error nothing is stored and no job restore is attempted.
            if(!response.hasError()) {
                userSession.setAccountDetails(response.getResponseObject());

                // If we dont have a current journey outlined but we do have a current job Id then
                // contact the server for the current job
                if(!journey.isBooked() && userSession.hasCurrentJobId()){
                    // Reuses the API instance this task ran with.
                    RestoreCurrentJob restore = new RestoreCurrentJob(MainActivity.this, journey);
                    restore.execute(getApi());
                }
            }
        }
    }
}
