/*
 * Books a job while showing a carousel of info cards that scrolls by itself. onStart runs
 * CheckBalanceTask, whose result either restores a job already in progress, ends with
 * BOOKING_NEGATIVE_BALANCE, or posts the journey with BookJobTask. A successful post enables
 * cancel and starts CheckJobPollThread, which polls the job status until drivers are no longer
 * being sought. It then stores the driver in the shared Journey, starts the app-wide
 * JobInProgressPoller and returns BOOKING_MADE. The caller only sees ActivityRes codes, finish()
 * stops all pending work, and the poll thread is handed to the new instance across configuration
 * changes.
 */
package com.jalralia.view.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.AccountData;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.JobResponse;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.AutoDispatch;
import com.jalralia.model.DriverDetails;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Journey.EditState;
import com.jalralia.model.UserSession;
import com.jalralia.poller.JobInProgressPoller;
import com.jalralia.view.activity.tasks.RestoreCurrentJob;
import com.jalralia.view.dialog.AlertDialog;
import com.jalralia.view.widget.BookingInfoView;
import com.jalralia.view.widget.CarouselIndicator;
import com.jalralia.view.widget.CarouselView;
import com.jalralia.view.widget.CarouselView.CarouselAdapter;
import com.jalralia.view.widget.CarouselView.CarouselListener;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.Header.HeaderButton;
import com.jalralia.view.widget.Header.HeaderButtonListener;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;

public class BookingJobActivity extends BaseActivity implements CarouselListener, HeaderButtonListener {

    /**
     * Milliseconds before the carousel snaps one page right; each schedule fires once, and
     * onPageSelected, onTouchUp and onResume schedule it again.
     */
    private static final int AUTO_SCROLL_DURATION = 2500;

    private CarouselView carouselView;
    private CarouselIndicator carouselIndicator;
    private PassengerApi api;
    private UserSession session;
    private Journey journey;
    /**
     * Null until BookJobTask succeeds, or the thread retained from the previous instance after a
     * configuration change.
     */
    private CheckJobPollThread pollThread;
    private ImageView progressView;
    private Timer autoScrollTimer;
    private AlertDialog etaDialog;

    private View cancelButton;
    /**
     * startingTime is set in onCreate; the poll thread stores elapsed milliseconds in currentTime
     * and compares them with the driver timeout.
     */
    private long startingTime;
    private long currentTime;
    /**
     * Both tasks are kept in fields so that finish() can cancel whichever is still running.
     */
    private BookJobTask bookingTask;
    private CheckBalanceTask checkBalanceTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        BouncePassenger bounce = (BouncePassenger) getApplication();
        api = bounce.getPassengerApi();
        session = bounce.getSession();
        journey = bounce.getJourney();
        // The poll thread is retained across configuration changes only
        pollThread = (CheckJobPollThread) getLastNonConfigurationInstance();
        if (pollThread != null) {
            pollThread.attach(this);
        }
        Header header = (Header) findViewById(R.id.header);
        header.setHeaderButtonListener(this);
        header.setRightButton(HeaderButton.BUTTON_CANCEL_BLUE);
        cancelButton = header.getRightButtonView();
        cancelButton.setEnabled(false); // only start this when we know the job id to cancel
        carouselView = (CarouselView) findViewById(R.id.snapView);
        carouselIndicator = (CarouselIndicator) findViewById(R.id.snapIndicator);
        progressView = (ImageView) findViewById(R.id.progressView);
        progressView.setBackgroundResource(R.drawable.anim_booking_progress);

        carouselView.setAllowWrapAround(true);
        carouselView.setAdapter(new Adapter());
        carouselView.addCarouselListeners(this);
        carouselIndicator.setCarousel(carouselView);
        startingTime = System.currentTimeMillis();
        // A single dialog instance is reused by showDialog for the double ETA, no drivers and
        // failed booking messages.
        etaDialog = new AlertDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (pollThread == null && checkBalanceTask == null) { // no retained poll thread and no balance check started yet
            checkBalanceTask = new CheckBalanceTask();
            checkBalanceTask.execute(api);
        }
    }

    @Override
    public void onPageSelected(CarouselView carousel, int selectedPage) {
        scheduleAutoScrollTimer(); // restart timer
    }

    @Override
    public void onDataUpdated(CarouselView carousel) {
    }

    @Override
    public void onTouchDown() {
        cancelAutoScrollTimer(); // temporarily discard timer
    }

    @Override
    public void onTouchUp() {
        scheduleAutoScrollTimer(); // restart timer
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelAutoScrollTimer(); // temporarily discard timer
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleAutoScrollTimer();
    }

    /**
     * Timer.cancel drops the pending snap, and nulling the field lets the next call tell that no
     * timer is active.
     */
    private void cancelAutoScrollTimer() {
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
    }

    /**
     * Cancelling first keeps at most one snap pending; the Timer runs on its own thread, so the
     * snap is passed to runOnUiThread before it touches the view.
     */
    private void scheduleAutoScrollTimer() {
        cancelAutoScrollTimer();
        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        carouselView.snapRight();
                    }
                });
            }
        }, AUTO_SCROLL_DURATION);
    }

    /**
     * Serves four fixed cards, where page i pairs backgrounds[i] with foregrounds[i].
     */
    private class Adapter extends CarouselAdapter {

        private int[] backgrounds = new int[] {
                R.drawable.bg_booking_cancel,
                R.drawable.bg_booking_waiting,
                R.drawable.bg_booking_invite_friend,
                R.drawable.bg_booking_tfl
        };

        private int[] foregrounds = new int[] {
                R.drawable.sticker_cancel,
                R.drawable.sticker_waiting_time,
                R.drawable.sticker_invite_friend,
                R.drawable.sticker_tfl
        };

        @Override
        public int getCount() {
            // Must equal the length of both arrays; adding a card means extending the two arrays
            // and this count together.
            return 4;
        }

        @Override
        public void updateViewScrollPos(int totalWidth, int pos, View view) {
        }

        @Override
        public View newView() {
            return new BookingInfoView(BookingJobActivity.this);
        }

        /**
         * Views come from newView, and each one is given images for whatever index the carousel is
         * showing.
         */
        @Override
        public void updateViewData(int index, View view) {
            BookingInfoView info = (BookingInfoView) view;
            info.setImages(backgrounds[index], foregrounds[index]);
        }
    }

    @Override
    public void onLeftButtonClick(HeaderButton button) {
        // do nothing here
    }

    @Override
    public void onRightButtonClick(HeaderButton button) {
        // Signal to parent that we are trying to cancel
        setResult(ActivityRes.BOOKING_CANCELLED);
        finish();
    }

    /**
     * Polls the current job off the UI thread. It survives configuration changes via
     * attach/detach, and its dialogs and result go to the attached activity. cancel() only takes
     * effect at the loop check, so a request already running completes first.
     */
    private class CheckJobPollThread extends Thread {

        /**
         * The activity that receives dialogs and results; it is null between detach and attach
         * during a configuration change.
         */
        private BookingJobActivity activity = null;
        /**
         * Volatile because cancel() is called on the UI thread while the loop reads the flag on
         * the worker thread.
         */
        private volatile boolean cancel;

        public CheckJobPollThread(BookingJobActivity activity) {
            attach(activity);
        }

        public void cancel() {
            cancel = true;
        }

        @Override
        public void run() {
            // Runs on a worker thread; dialogs are posted to the main looper
            BouncePassenger application = (BouncePassenger) getApplication();
            final AutoDispatch autoDispatch = application.getAutoDispatch();
            // Each flag makes its dialog appear at most once in the life of this thread.
            boolean isDoubleEtaShowing = false;
            boolean isNoDriversShowing = false;
            // run() is on a worker thread, so all dialog and result work is posted to the main
            // looper through this handler.
            final Handler handler = new Handler(Looper.getMainLooper());

            JobResponse jobResponse = null;
            JobStatus jobStatus = null;
            // Repeats while the status is FINDING_DRIVERS. An error response leaves jobStatus as
            // it was. An error on the very first request leaves it null, shows the failure dialog
            // and ends the loop.
            do {
                ApiRequest<JobResponse> req = api.newCurrentJobReq(journey);
                ApiResponse<JobResponse> resp = req.execute();

                if (!resp.hasError()) {

                    long etaMillis = resp.getResponseObject().getEtaTimeMillis();
                    BookingJobActivity.this.currentTime = System.currentTimeMillis() - BookingJobActivity.this.startingTime;

                    // Example: with a maximum of 600000 ms and a reported ETA of 720000 ms, the
                    // double ETA dialog is shown and carousel dragging stops.
                    if (!isDoubleEtaShowing && etaMillis >= autoDispatch.getMaxEtaMillis()) {
                        isDoubleEtaShowing = true;
                        carouselView.setAllowDragging(false);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.showDialog(R.string.dialog_double_eta_title, autoDispatch.getMaxEtaMessage());
                            }
                        });
                    }

                    try {
                        // a value of 0.1 would be 100 ms
                        int timeout = (int) (autoDispatch.getPassengerUpdateSpeed() * 1000f);
                        sleep(timeout);
                    } catch (Exception e) {
                    }

                    // currentTime is ms since startingTime was set in onCreate. The dialog is shown
                    // once.
                    if (!isNoDriversShowing && BookingJobActivity.this.currentTime >= autoDispatch.getDriverTimeOutMillis()) {
                        isNoDriversShowing = true;
                        carouselView.setAllowDragging(false);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.showDialog(R.string.dialog_no_drivers_found_title, autoDispatch.getNoDriverMessage());
                            }
                        });
                    }
                    // Only a successful response updates the status that the loop condition tests,
                    // so an error response is followed by another poll.
                    if (!resp.hasError()) {
                        jobResponse = resp.getResponseObject();
                        jobStatus = jobResponse.getJobStatus();
                    }
                } else if (jobStatus == null) {
                    showFailure(handler, resp.getErrorMessage());
                }
            } while (!cancel && jobStatus == JobStatus.FINDING_DRIVERS);
            // Any other final status, or a cancel, ends the thread without setting a result. A
            // failed driver request shows the failure dialog.
            if (!cancel && jobStatus != null && jobStatus.indicatesJobInProgress()) {
                // The driver is requested once, and only when the final status reports a job in
                // progress.
                ApiRequest<DriverDetails> req = api.newCurrentDriverReq();
                ApiResponse<DriverDetails> resp = req.execute();
                if (resp != null && !resp.hasError()) {
                    // The journey is updated and observers are told before the poller starts and
                    // the result is posted, so they see the driver and the NOT_EDITABLE state.
                    journey.setBookedJobResponse(jobResponse);
                    journey.setDriver(resp.getResponseObject());

                    journey.setEditState(EditState.NOT_EDITABLE);
                    journey.notifyObservers();
                    BouncePassenger bounce = (BouncePassenger) getApplication();
                    JobInProgressPoller poller = bounce.getJobInProgressPoller();
                    poller.startPolling();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Result and finish go to the currently attached activity on the main
                            // thread.
                            activity.setResult(ActivityRes.BOOKING_MADE);
                            activity.finish();
                        }
                    });
                } else {
                    showFailure(handler, resp.getErrorMessage());
                }
            }
        }

        /** The booking failed dialog; its OK cancels the job and finishes. */
        private void showFailure(Handler handler, final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog(R.string.dialog_failed_to_book_title, message);
                }
            });
        }

        /**
         * Called from onRetainNonConfigurationInstance so that the outgoing instance is no longer
         * the target; onCreate of the new instance calls attach.
         */
        void detach() {
            activity = null;
        }

        void attach(BookingJobActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Posts the journey for the session. The AutoDispatch response is only tested for null, and
     * the poll thread reads AutoDispatch from the application instead.
     */
    private class BookJobTask extends ApiTask<Journey, AutoDispatch> {

        @Override
        protected ApiRequest<AutoDispatch> getRequest(PassengerApi api, Journey... params) {
            return api.newPostJobReq(session, params[0]);
        }

        @Override
        protected void onPostExecute(ApiResponse<AutoDispatch> result, Journey... params) {
            if (result.hasError()) {
                // HTTP 403 means a blocked account: the caller gets BOOKING_ACCOUNT_BLOCKED with
                // no dialog, while any other error shows the failure dialog.
                if (result.getServerCode() == HttpStatus.SC_FORBIDDEN) {
                    setResult(ActivityRes.BOOKING_ACCOUNT_BLOCKED);
                    finish();
                } else {
                    carouselView.setAllowDragging(false);
                    showDialog(R.string.dialog_failed_to_book_title, result.getErrorMessage());
                }
            } else if (!isCancelled()) {
                if (result.getResponseObject() == null) {
                    carouselView.setAllowDragging(false);
                    showDialog(R.string.dialog_failed_to_book_title, result.getErrorMessage());
                } else {
                    // Cancel is enabled now, because a job exists that can be cancelled.
                    cancelButton.setEnabled(true);
                    pollThread = new CheckJobPollThread(BookingJobActivity.this);
                    pollThread.start();
                }

            }
        }
    }

    /**
     * Restores a job already in progress, then closes this screen after a successful restore or
     * when its dialog is cancelled; after an error the screen stays open.
     */
    private class CustomRestoreTask extends RestoreCurrentJob {

        public CustomRestoreTask(Context context, Journey journey) {
            super(context, journey);
        }

        @Override
        protected void onPostExecute(ApiResponse<Void> result, Void... params) {
            super.onPostExecute(result, params);
            if (!result.hasError()) {
                finish();
            }
        }

        @Override
        protected void onDialogCancel() {
            super.onDialogCancel();
            finish();
        }
    }

    @Override
    public synchronized void finish() {
        if (etaDialog != null) {
            etaDialog.dismiss();
        }
        if (checkBalanceTask != null) {
            checkBalanceTask.cancel(true);
        }
        if (bookingTask != null) {
            bookingTask.cancel(true);
        }
        if (pollThread != null) {
            pollThread.cancel();
        }
        super.finish();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaching stops the thread from targeting this instance. A null return leaves the new
        // instance's checkBalanceTask null as well, so its onStart runs the balance check again.
        if (pollThread != null) {
            pollThread.detach();
        }
        return pollThread;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Assumes the background is still the animation drawable set in onCreate.
        AnimationDrawable drawable = (AnimationDrawable) progressView.getBackground();
        // run the progress animation only while the window has focus
        if (hasFocus) {
            drawable.start();
        } else {
            drawable.stop();
        }
    }

    /**
     * First step of the flow: refreshes the account before anything is booked.
     */
    private class CheckBalanceTask extends ApiTask<Void, AccountData> {
        @Override
        protected ApiRequest<AccountData> getRequest(PassengerApi api, Void... params) {
            return api.newGetAccountReq();
        }

        @Override
        protected void onPostExecute(ApiResponse<AccountData> result, Void... params) {
            // After an error the checks below use whatever account data the session already held.
            if (!result.hasError()) {
                session.setAccountDetails(result.getResponseObject());
            }

            // An existing job comes first: a session with both a current job id and a negative
            // balance restores the job rather than returning BOOKING_NEGATIVE_BALANCE.
            if (session.hasCurrentJobId()) {
                RestoreCurrentJob restore = new CustomRestoreTask(BookingJobActivity.this, journey);
                restore.execute(getApi());
            } else if (session.hasNegativeBalance()) {
                setResult(ActivityRes.BOOKING_NEGATIVE_BALANCE);
                finish();
            } else if (!isCancelled()) {
                bookingTask = new BookJobTask();
                bookingTask.execute(api, journey);
            }
        }
    }

    private void showDialog(int titleResource, String message) {
        if (!isFinishing()) { // we might have dialog called after the activity has been asked to finish
            etaDialog.setTitle(titleResource);
            etaDialog.setMessage(message);
            // The dialog can't be cancelled, so OK is the only way out, and it reports
            // BOOKING_CANCELLED whichever message was shown.
            etaDialog.setCancelable(false);
            etaDialog.setButton1(
                    R.string.dialog_button_ok,
                    new OnClickListener() {
                        public void onClick(View v) {
                            etaDialog.dismiss();
                            setResult(ActivityRes.BOOKING_CANCELLED);
                            finish();
                        }
                    });

            etaDialog.show();

        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes without setting a result, so the caller gets whatever was set earlier, or
        // the default cancelled result if nothing was.
        finish();
    }
}
