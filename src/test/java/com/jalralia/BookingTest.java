package com.jalralia;

import static com.jalralia.AppRun.idle;
import static com.jalralia.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralia.json.PersistedJourney;
import com.jalralia.model.AutoDispatch;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Journey.EditState;
import com.jalralia.model.Place;
import com.jalralia.poller.JobInProgressPoller;
import com.jalralia.utils.StorageUtils;
import com.jalralia.view.activity.ActivityRes;
import com.jalralia.view.activity.BookingJobActivity;
import com.jalralia.view.activity.LoginActivity;
import com.jalralia.view.activity.MessagingActivity;
import com.jalralia.view.activity.SearchPlaceActivity;
import com.jalralia.view.activity.ThanksActivity;
import com.jalralia.view.dialog.GlobalAlertDriverArrived;
import com.jalralia.view.dialog.GlobalAlertJobCancelled;
import com.jalralia.view.dialog.GlobalAlertJourneyComplete;
import com.jalralia.view.dialog.GlobalAlertOnMyWayDialog;
import com.jalralia.view.widget.CarouselView;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.MapWithOverlayView;
import com.jalralia.view.widget.StatusBar;
import com.jalralia.view.widget.StringFormatters;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Jobs 8-11 and 16, from the journey screen of a logged-in passenger with a card: book a taxi,
 * follow the job, cancel it, contact the driver, resume it after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    private static final String EMAIL = "ann@example.com";

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    private Activity main;
    private Journey journey;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    /** Job 8: Book checks the balance, posts the job, waits for a driver and locks the journey. */
    @Test
    public void bookTaxi() throws Exception {
        start();
        assertEquals(ActivityRes.BOOKING_MADE, book());

        JSONObject job = backend.server.lastJob(EMAIL);
        assertEquals("driver_allocated", job.getString("status"));
        assertEquals(job.getString("jobId"), journey.getBookedJobId());
        assertEquals("Waterloo Station", job.getJSONArray("places").getJSONObject(1).getString("feature"));
        assertEquals(EditState.NOT_EDITABLE, journey.getEditState());
        assertFalse(((ViewGroup) main.findViewById(R.id.journeyPointsList)).isEnabled());
        assertEquals("Taxi booked", text(main, R.id.headerText));
        assertEquals("Tom Barker", text(main, R.id.driverName));
        assertEquals("LT61 ABC", text(main, R.id.reg));
        assertEquals(View.VISIBLE, main.findViewById(R.id.statusPickUpView).getVisibility());
        assertTrue(taxiOnMap());
        // JobInProgressPoller has started: it keeps the journey for a restart.
        assertTrue(PersistedJourney.hasPersistedJourney(main));
    }

    /** Job 8's refusals: a negative balance and a blocked account book nothing and offer to e-mail us. */
    @Test
    public void negativeBalanceOrBlockedAccountBooksNothing() throws Exception {
        start();
        backend.server.setBalance(EMAIL, -350);
        assertEquals(ActivityRes.BOOKING_NEGATIVE_BALANCE, book());
        assertEquals("NEGATIVE BALANCE", footerHeader(R.id.redButton));
        main.findViewById(R.id.redButton).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.blueButtonTaxi).getVisibility());

        backend.server.setBalance(EMAIL, 0);
        backend.server.blockAccount(EMAIL);
        assertEquals(ActivityRes.BOOKING_ACCOUNT_BLOCKED, book());
        assertEquals("ACCOUNT BLOCKED", footerHeader(R.id.redButton));
        assertNull(backend.server.lastJob(EMAIL));
        assertFalse(journey.isBooked());
        // The status bar's own message for a locked account.
        ((StatusBar) main.findViewById(R.id.statusBar)).showAccountLockedMessage();
        assertEquals("Account locked", text(main, R.id.statusMessage));
    }

    /** Job 8's timeouts: a pick-up ETA over the maximum, then no driver in time; OK cancels the job. */
    @Test
    public void longEtaOrNoDriverInTimeCancels() throws Exception {
        backend.server.setStatusSequence("finding_drivers");
        start();
        String[] titles = {"Long wait", "No drivers found"};
        int[][] limits = {{1, 120}, {1800, 1}};
        for (int i = 0; i < 2; i++) {
            // The firm's limits (s), read again when the journey screen comes back to the front.
            backend.server.setAutodispatch(limits[i][0], limits[i][1], 0.1);
            away(0);
            long timeout = limits[i][1] * 1000L;
            long eta = limits[i][0] * 1000L;
            // Coming back may search again (the footer's Book is then hidden until it ends).
            until(() -> bounce().getAutoDispatch().getDriverTimeOutMillis() == timeout
                    && bounce().getAutoDispatch().getMaxEtaMillis() == eta
                    && journey.getEditState() == EditState.NEW_COMPLETE
                    && main.findViewById(R.id.blueButtonTaxi).getVisibility() == View.VISIBLE);
            main.findViewById(R.id.blueButtonTaxi).performClick();
            Activity booking = open(BookingJobActivity.class);
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(titles[i], text(ShadowDialog.getLatestDialog().findViewById(R.id.title)));
            ShadowDialog.getLatestDialog().findViewById(R.id.leftButton).performClick();
            assertEquals(ActivityRes.BOOKING_CANCELLED, shadowOf(booking).getResultCode());
            back(booking, true);
            until(() -> "cancelled_by_passenger".equals(job("status"))
                    && journey.getEditState() == EditState.NEW_COMPLETE);
            assertFalse(journey.isBooked());
            ShadowDialog.reset();
        }
    }

    /**
     * Job 8 through configuration changes: turning the device during the balance check keeps the
     * screen and its one booking; a screen recreated while waiting for a driver (a new language,
     * say) gets the booking's result.
     */
    @Test
    public void bookingOutlivesConfigurationChanges() throws Exception {
        backend.server.setStatusSequence("finding_drivers", "finding_drivers", "finding_drivers", "finding_drivers",
                "finding_drivers", "finding_drivers", "finding_drivers", "finding_drivers", "driver_allocated");
        start();
        main.findViewById(R.id.blueButtonTaxi).performClick();
        Activity booking = open(BookingJobActivity.class);
        ActivityController<? extends Activity> screen = screens.get(0);
        Configuration turned = new Configuration(booking.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = booking.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = booking.getResources().getConfiguration().screenWidthDp;
        screen.configurationChange(turned);
        // Cancel is enabled once the job is posted, as polling starts.
        until(() -> ((Header) screen.get().findViewById(R.id.header)).getRightButtonView().isEnabled());
        screen.recreate();
        Activity recreated = screen.get();
        until(recreated::isFinishing);
        assertEquals(ActivityRes.BOOKING_MADE, shadowOf(recreated).getResultCode());
        back(recreated, true);
        until(() -> "Taxi booked".equals(text(main, R.id.headerText)));
    }

    /** Job 8 when the server goes once the job is posted: the first poll fails, and the failure is shown. */
    @Test
    public void lostServerAfterPostingShowsTheFailure() throws Exception {
        start();
        main.findViewById(R.id.blueButtonTaxi).performClick();
        Activity booking = open(BookingJobActivity.class);
        // The main thread runs one task at a time until the job is being posted, then waits: the
        // screen starts polling only when it runs again, after the post and the server's stop.
        Field bookingTask = BookingJobActivity.class.getDeclaredField("bookingTask");
        Field future = AsyncTask.class.getDeclaredField("mFuture");
        bookingTask.setAccessible(true);
        future.setAccessible(true);
        while (bookingTask.get(booking) == null) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        Future<?> posting = (Future<?>) future.get(bookingTask.get(booking));
        while (!posting.isDone()) {
            Thread.sleep(5);
        }
        backend.server.stop();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((Header) booking.findViewById(R.id.header)).getRightButtonView().isEnabled());
        assertEquals("Booking failed", text(ShadowDialog.getLatestDialog().findViewById(R.id.title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.leftButton).performClick();
        assertEquals(ActivityRes.BOOKING_CANCELLED, shadowOf(booking).getResultCode());
        assertTrue(booking.isFinishing());
    }

    /** The firm's settings are kept on the device, and each store and read closes its file. */
    @Test
    public void keptSettingsCloseTheirFiles() {
        Context app = RuntimeEnvironment.getApplication();
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            StorageUtils.storeObject(app, new AutoDispatch("Busy", i, 30000L, "None"), "autoDispatch");
            assertEquals(i, ((AutoDispatch) StorageUtils.retrieveObject(app, "autoDispatch")).getMaxEtaMillis());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    /** The booking screen's carousel: a tap with no drag, after the page was set far from the first, stays put. */
    @Test
    public void carouselTapStaysOnThePageShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CarouselView carousel = new CarouselView(activity, null);
        carousel.setAllowWrapAround(true);
        carousel.setAdapter(new CarouselView.CarouselAdapter() {
            @Override
            public View newView() {
                return new View(activity);
            }

            @Override
            public int getCount() {
                return 10;
            }

            @Override
            public void updateViewData(int index, View view) {
            }

            @Override
            public void updateViewScrollPos(int width, int pos, View view) {
            }
        });
        carousel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, 400, 200);
        carousel.setIndex(6);
        tap(carousel, 0.5f);
        assertEquals(6, carousel.getIndex());
    }

    /** Job 9: the screen and its alerts follow the statuses until the rating and Thanks. */
    @Test
    public void followJob() throws Exception {
        start();
        // The contact saved on the On my way screen (job 14).
        main.getSharedPreferences("on-my-way", 0).edit().putString("email-address", "mum@example.com").commit();
        JobInProgressPoller.JOB_IN_PROGRESS_POLL_RATE_MILLIS = 700;
        book();

        until(() -> alerted(GlobalAlertDriverArrived.class) && "Driver arrived".equals(text(main, R.id.headerText)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.statusWaitingTimeView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.driverFooter).getVisibility());
        assertEquals(journey.getJourneyPoint(0).getLatLng(),
                new LatLng(journey.getDriver().getLat(), journey.getDriver().getLon()));
        assertTrue(taxiOnMap());
        Activity arrived = open(GlobalAlertDriverArrived.class);
        assertTrue(text(arrived, R.id.driver_name).contains("Tom Barker"));
        arrived.findViewById(R.id.okButton).performClick();
        back(arrived, false);

        until(() -> alerted(GlobalAlertOnMyWayDialog.class) && "On board".equals(text(main, R.id.headerText)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.statusEtaView).getVisibility());
        assertEquals("SHARE", footerHeader(R.id.blueButtonShare));
        Activity onMyWay = open(GlobalAlertOnMyWayDialog.class);
        onMyWay.findViewById(R.id.sendButton).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mum@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Tom Barker"));
        back(onMyWay, false);

        until(() -> alerted(GlobalAlertJourneyComplete.class) && !PersistedJourney.hasPersistedJourney(main));
        assertFalse(journey.isBooked());
        Activity complete = open(GlobalAlertJourneyComplete.class);
        assertEquals(StringFormatters.formatCurrency(backend.server.lastJob(EMAIL).getInt("totalCost"), true),
                text(complete, R.id.totalCostLarge));
        tap(complete.findViewById(R.id.ratingBar), 0.7f);
        assertEquals("Very good", text(complete, R.id.ratingLabel));
        complete.findViewById(R.id.okButton).performClick();
        open(ThanksActivity.class);
        back(complete, false);
        until(() -> job("rating").equals(4));
    }

    /** Job 9's other ending: the driver, then the firm, cancels; the alert says who and the route stays. */
    @Test
    public void cancelledByDriverOrAdmin() throws Exception {
        start();
        JobInProgressPoller.JOB_IN_PROGRESS_POLL_RATE_MILLIS = 300;
        String[][] cases = {{"cancelled_by_driver", "Driver cancelled"}, {"cancelled_by_admin", "Booking cancelled"}};
        for (String[] c : cases) {
            backend.server.setStatusSequence("finding_drivers", "driver_allocated", c[0]);
            assertEquals(ActivityRes.BOOKING_MADE, book());
            until(() -> alerted(GlobalAlertJobCancelled.class) && journey.getEditState() == EditState.NEW_MODIFYING);
            assertEquals(c[0], job("status"));
            assertFalse(journey.isBooked());
            assertEquals("Waterloo Station", journey.getJourneyPoint(1).getPlace().getFeatureName());
            Activity alert = open(GlobalAlertJobCancelled.class);
            assertEquals(c[1], text(alert, R.id.cancelledTitle));
            alert.findViewById(R.id.okButton).performClick();
            back(alert, false);
            // Back on the journey screen the same route is quoted again.
            until(() -> journey.getEditState() == EditState.NEW_COMPLETE
                    && "BOOK NOW".equals(footerHeader(R.id.blueButtonTaxi)));
        }
    }

    /** Job 10: header Cancel locks the booked journey and offers the footer's cancel; back keeps the booking. */
    @Test
    public void cancelBooking() throws Exception {
        start();
        book();
        Header header = (Header) main.findViewById(R.id.header);
        header.getRightButtonView().performClick();
        assertEquals("Edit booking", text(main, R.id.headerText));
        assertEquals("CANCEL", footerHeader(R.id.redButton));
        // The rows are locked: a tap on the selected drop-off opens no search.
        ((ViewGroup) main.findViewById(R.id.journeyPointsList)).getChildAt(1).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The header's back leaves that mode; the booking stands.
        header.getRightButtonView().performClick();
        assertEquals("Taxi booked", text(main, R.id.headerText));
        assertEquals(EditState.NOT_EDITABLE, journey.getEditState());
        // The restored drop-off is still the popular place it was.
        assertEquals("wat", journey.getJourneyPoint(1).getPlace().getPlaceId());
        assertEquals("station", journey.getJourneyPoint(1).getPlace().getPlaceType());

        header.getRightButtonView().performClick();
        main.findViewById(R.id.redButton).performClick();
        until(() -> "cancelled_by_passenger".equals(job("status")) && journey.getEditState() == EditState.NEW_COMPLETE);
        assertFalse(journey.isBooked());
        assertFalse(PersistedJourney.hasPersistedJourney(main));
        assertEquals("Waterloo Station", journey.getJourneyPoint(1).getPlace().getFeatureName());
        assertEquals("BOOK NOW", footerHeader(R.id.blueButtonTaxi));
    }

    /** Job 11: the driver's dialog dials the driver, and messages reach the server or show as failed. */
    @Test
    public void contactDriver() throws Exception {
        backend.server.setStatusSequence("finding_drivers", "driver_allocated", "driver_allocated",
                "cancelled_by_driver");
        start();
        JobInProgressPoller.JOB_IN_PROGRESS_POLL_RATE_MILLIS = 1000;
        book();
        main.findViewById(R.id.driverFooter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tom Barker", text(dialog.findViewById(R.id.driverName)));
        assertEquals("Black, Toyota Prius", text(dialog.findViewById(R.id.carType)));
        dialog.findViewById(R.id.callButtonWrapper).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:07700 900101", call.getDataString());

        main.findViewById(R.id.driverFooter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.msgButtonWrapper).performClick();
        Activity chat = open(MessagingActivity.class);
        assertEquals("Tom Barker", text(chat, R.id.headerText));
        send(chat, "By the red door");
        until(() -> messageStatus(chat, 0) == View.GONE);
        assertEquals("By the red door", backend.server.lastJob(EMAIL).getJSONArray("messages").getString(0));
        // The driver cancels; the server takes no more messages for the job.
        until(() -> "cancelled_by_driver".equals(job("status")));
        send(chat, "Hello?");
        until(() -> "Not sent".equals(text(messageRow(chat, 1).findViewById(R.id.status)))
                && messageStatus(chat, 1) == View.VISIBLE);
        assertEquals(1, backend.server.lastJob(EMAIL).getJSONArray("messages").length());
    }

    /** Job 16: a new process restores the kept journey and polls on, or restores the job from the server. */
    @Test
    public void resumeAfterRestart() throws Exception {
        backend.server.setStatusSequence("finding_drivers", "driver_allocated", "driver_arrived", "passenger_on_board",
                "passenger_on_board", "payment_received");
        start();
        book();
        restart(main.getSharedPreferences("booked-journey", 0).getString("journey", null));
        // Polling resumes at once; the first poll after a restore raises no alert.
        until(() -> journey.getStatus() == JobStatus.DRIVER_ARRIVED
                && "Driver arrived".equals(text(main, R.id.headerText)));
        assertEquals(backend.server.lastJob(EMAIL).getString("jobId"), journey.getBookedJobId());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The journey is not kept this time: the account's current job is restored from the server.
        restart(null);
        until(() -> journey.getStatus() == JobStatus.PASSENGER_ON_BOARD
                && "On board".equals(text(main, R.id.headerText)));
        assertEquals(backend.server.lastJob(EMAIL).getString("jobId"), journey.getBookedJobId());
        assertEquals("Tom Barker", journey.getDriver().getName());

        // Away for longer than the suppression period: the journey ends without its alert.
        JobInProgressPoller.SUPPRESS_ALERT_PERIOD = 200;
        JobInProgressPoller.JOB_IN_PROGRESS_POLL_RATE_MILLIS = 100;
        away(300);
        until(() -> "payment_received".equals(job("status")) && !PersistedJourney.hasPersistedJourney(main));
        assertFalse(journey.isBooked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    // ---- helpers ----

    /** A logged-in passenger with a card on the journey screen, a drop-off chosen and quoted. */
    private void start() throws Exception {
        backend.server.createAccount("Ann Rider", EMAIL, "07700 900555", "secret99");
        backend.server.setAutodispatch(1800, 120, 0.1);
        main = AppRun.launch();
        journey = bounce().getJourney();
        // Log in: menu Account, Login.
        main.findViewById(R.id.menuAccount).performClick();
        main.findViewById(R.id.buttonRegister).performClick();
        Activity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret99");
        ((Header) login.findViewById(R.id.header)).getRightButtonView().performClick();
        until(login::isFinishing);
        back(login, true);
        main.findViewById(R.id.menuHome).performClick();
        until(() -> journey.getJourneyPoint(0).getPlace() != null);
        dropOff("Waterloo Station");
        until(() -> journey.getEditState() == EditState.NEW_COMPLETE
                && main.findViewById(R.id.blueButtonTaxi).getVisibility() == View.VISIBLE);
    }

    /** Taps the selected drop-off and picks the popular place on the search screen. */
    private void dropOff(String name) {
        ((ViewGroup) main.findViewById(R.id.journeyPointsList)).getChildAt(1).performClick();
        Intent search = started(SearchPlaceActivity.class);
        Place chosen = null;
        for (String category : bounce().getPopularPlaces().getCategories()) {
            for (Place p : bounce().getPopularPlaces().getCategoryPlaces(category)) {
                chosen = name.equals(p.getFeatureName()) ? p : chosen;
            }
        }
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place", chosen));
    }

    /** Footer Book, and the booking screen until it returns its result. */
    private int book() throws Exception {
        main.findViewById(R.id.blueButtonTaxi).performClick();
        Activity booking = open(BookingJobActivity.class);
        until(booking::isFinishing);
        int result = shadowOf(booking).getResultCode();
        back(booking, true);
        return result;
    }

    /** What the firm's server knows of the account's last job (null before any). */
    private Object job(String key) {
        try {
            JSONObject job = backend.server.lastJob(EMAIL);
            return job == null ? null : job.get(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    /** Row i of the conversation as the screen's list draws it. */
    private static View messageRow(Activity chat, int i) {
        ListView list = (ListView) chat.findViewById(R.id.messageList);
        return list.getAdapter().getView(i, null, list);
    }

    private static int messageStatus(Activity chat, int i) {
        return messageRow(chat, i).findViewById(R.id.status).getVisibility();
    }

    /** The user leaves the app for a while and comes back to the journey screen. */
    private void away(long millis) throws InterruptedException {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        Thread.sleep(millis);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
    }

    /** The process ends (and its threads) and Android starts it again: the application, then the launcher. */
    private void restart(String keptJourney) throws Exception {
        closeApp();
        // Stopping the poller cleared what a killed process would have left.
        if (keptJourney != null) {
            main.getSharedPreferences("booked-journey", 0).edit().putString("journey", keptJourney).commit();
        }
        bounce().onCreate();
        main = AppRun.launch();
        journey = bounce().getJourney();
    }

    /** The app has just started this full-screen alert. */
    private static boolean alerted(Class<? extends Activity> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && cls.getName().equals(intent.getComponent().getClassName());
    }

    /** A finger put down and lifted at this fraction of the view's width. */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float px = view.getWidth() * x;
        float py = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
    }

    private BouncePassenger bounce() {
        return (BouncePassenger) main.getApplication();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String footerHeader(int button) {
        View view = main.findViewById(button);
        assertEquals(View.VISIBLE, view.getVisibility());
        return text(((ViewGroup) view).findViewById(R.id.header));
    }

    /** The map shows the booked taxi at the driver's position. */
    private boolean taxiOnMap() throws Exception {
        GoogleMap map = ((MapWithOverlayView) main.findViewById(R.id.mapWrapper)).getMapView().getGoogleMap();
        Field shapes = GoogleMap.class.getDeclaredField("shapes");
        shapes.setAccessible(true);
        LatLng driver = new LatLng(journey.getDriver().getLat(), journey.getDriver().getLon());
        for (Object shape : (List<?>) shapes.get(map)) {
            if (shape instanceof Marker && ((Marker) shape).isVisible()
                    && driver.equals(((Marker) shape).getPosition())) {
                return true;
            }
        }
        return false;
    }

    private static Intent started(Class<? extends Activity> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Android's part when the app starts an activity: the journey screen pauses, the new one shows. */
    private <T extends Activity> T open(Class<T> cls) {
        Intent intent = started(cls);
        if (screens.isEmpty()) {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        }
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        intents.add(intent);
        return screen.get();
    }

    /** Android's part when a screen finishes: it goes, its result arrives, the journey screen resumes. */
    private void back(Activity screen, boolean forResult) {
        assertTrue(screen.isFinishing());
        int i = 0;
        while (screens.get(i).get() != screen) {
            i++;
        }
        screens.remove(i).pause().stop().destroy();
        Intent intent = intents.remove(i);
        if (forResult) {
            shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        if (screens.isEmpty()) {
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        }
        idle();
    }

    /** Ends what the test left running: the screens, the polling and the journey screen's threads. */
    @After
    public void closeApp() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.remove(i).pause().stop().destroy();
            if (screens.isEmpty()) {
                ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
            }
        }
        intents.clear();
        if (main != null) {
            bounce().getJobInProgressPoller().onStop();
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
        }
    }
}
