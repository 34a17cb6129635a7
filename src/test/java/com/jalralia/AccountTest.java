/*
 * Robolectric UI tests that drive the account flows by typing into the real activities, tapping
 * their header buttons and handing each finished screen's result back to its parent by hand, then
 * check both the screens and the backend's stored account. AppRun launches the app and provides
 * the backend rule, whose server is seeded and inspected through backend.server. Because the app's
 * AsyncTasks run inline and every tap is followed by idle(), each step has settled before the next
 * assertion. The helpers at the end hold the shared steps: logging in, filling forms, planning a
 * journey and calling the backend directly as a second phone would.
 */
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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Place;
import com.jalralia.view.activity.BookingJobActivity;
import com.jalralia.view.activity.ChangePasswordActivity;
import com.jalralia.view.activity.ConfirmPasswordActivity;
import com.jalralia.view.activity.CreateAccountActivity;
import com.jalralia.view.activity.EditDetailsActivity;
import com.jalralia.view.activity.LoginActivity;
import com.jalralia.view.activity.RegisterCardActivity;
import com.jalralia.view.activity.RegisterPasswordActivity;
import com.jalralia.view.activity.ResetPasswordCodeActivity;
import com.jalralia.view.activity.ResetPasswordEmailActivity;
import com.jalralia.view.activity.SearchPlaceActivity;
import com.jalralia.view.activity.UpdatePhoneNumberActivity;
import com.jalralia.view.activity.VerifyCodeActivity;
import com.jalralia.view.activity.VerifyResendActivity;
import com.jalralia.view.widget.Header;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Jobs 4-7 and 12: create an account, log in and out, reset a password, manage the account details
 * and apply a voucher, from the slide menu (and Book) against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Test account data; each test creates the account through the app or through
     * backend.server.createAccount.
     */
    private static final String NAME = "Ann Rider", EMAIL = "ann@example.com", MOBILE = "07700 900555",
            PASSWORD = "secret99", NEW_PASSWORD = "newpass77";
    /**
     * The card expiry year typed on every card form is two years ahead of the current one, so a
     * card never counts as expired; in year Y the form gets Y+2.
     */
    private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2);

    /**
     * The backend is a JUnit rule, so it is set up before and torn down after each test.
     */
    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    /** The app's requests (AsyncTasks) run in place, so each tap settles at once. */
    @Before
    public void requestsInPlace() {
        // Each AsyncTask body runs right away on the calling thread, instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPolling() {
        // The app's job poller is stopped after every test so that it does not keep polling past
        // the end of the test.
        bounce().getJobInProgressPoller().onStop();
    }

    @Test
    public void createAccountFromMenu() throws Exception {
        Activity main = AppRun.launch();
        click(main.findViewById(R.id.menuAccount));
        details(main);
        click(main.findViewById(R.id.buttonNext));

        Activity password = next(RegisterPasswordActivity.class);
        type(password, R.id.editTextPassword, "abc12");
        click(right(password));
        assertEquals(string(R.string.info_error_password_to_short), info(password));
        type(password, R.id.editTextPassword, PASSWORD);
        type(password, R.id.editTextVoucher, "WELCOME5");
        click(right(password));

        // A wrong code is refused; "Not received a code?" has the server send a new one.
        Activity verify = next(VerifyCodeActivity.class);
        // The typed code is always wrong: if the server's code is "0000" the test types "1111",
        // otherwise "0000".
        type(verify, R.id.editTextCode, "0000".equals(backend.server.validationCode(MOBILE)) ? "1111" : "0000");
        click(right(verify));
        assertEquals("Invalid code - Invalid validation code", info(verify));
        // The resend screen is opened, confirmed and closed, and the right code is then entered on
        // the same verify screen.
        click(verify.findViewById(R.id.buttonNotReceived));
        Activity resend = next(VerifyResendActivity.class);
        click(right(resend));
        back(verify, resend);
        type(verify, R.id.editTextCode, backend.server.validationCode(MOBILE));
        click(right(verify));

        Activity card = next(RegisterCardActivity.class);
        // A two-digit CVV is refused before anything is sent; the form is then corrected and sent
        // again.
        card(card, "4242424242424242", "11", "12");
        assertEquals(string(R.string.info_error_cvv_too_short), info(card));
        type(card, R.id.editTextCvv, "123");
        click(right(card));
        assertEquals(string(R.string.info_error_register_card_success), info(card));
        click(right(card));
        // Each screen of the chain finished with result code 5700, which is handed back up one
        // level at a time.
        assertEquals(5700, back(verify, card));
        assertEquals(5700, back(password, verify));
        back(main, password);

        JSONObject account = backend.server.account(EMAIL);
        assertEquals(NAME, account.getString("name"));
        // The server holds the mobile without the space typed in the form.
        assertEquals("07700900555", account.getString("mobile"));
        assertEquals("4242", account.getString("cardDigits"));
        // The WELCOME5 voucher entered with the password leaves a balance of 500, which the
        // Vouchers page shows as £5.00.
        assertEquals(500, account.getInt("balance"));
        // Logged in with the card: the account screen, and Vouchers enabled showing the credit.
        assertEquals(string(R.string.menu_account_logged_in), text(main, R.id.menuAccount));
        assertEquals(EMAIL, text(main, R.id.editTextEmailCard));
        assertEquals("**** **** **** 4242", text(main, R.id.cardNumberText));
        click(main.findViewById(R.id.menuVoucher));
        assertEquals("\u00a35.00", text(main, R.id.currentCredit));
    }

    @Test
    public void createAccountFromBookThenBook() throws Exception {
        Activity main = AppRun.launch();
        planJourney(main);
        click(main.findViewById(R.id.blueButtonTaxi));

        Activity create = next(CreateAccountActivity.class);
        details(create);
        click(right(create));
        Activity password = next(RegisterPasswordActivity.class);
        type(password, R.id.editTextPassword, PASSWORD);
        click(right(password));
        Activity verify = next(VerifyCodeActivity.class);
        type(verify, R.id.editTextCode, backend.server.validationCode(MOBILE));
        click(right(verify));

        Activity card = next(RegisterCardActivity.class);
        card(card, "4242424242424242", "11", "123");
        // Signing up from Book relabels the card form's right button as Book.
        assertEquals(string(R.string.header_button_book), ((TextView) right(card)).getText().toString());
        click(right(card));
        back(verify, card);
        back(password, verify);
        back(create, password);
        assertEquals(5700, back(main, create));

        // Signed up with a card, the journey screen goes on to book.
        assertEquals("4242", backend.server.account(EMAIL).getString("cardDigits"));
        // Signing up from Book goes on to start BookingJobActivity, which this consumes from the
        // started queue.
        started(BookingJobActivity.class);
    }

    @Test
    public void logInRestoresCurrentJobAndLogOut() throws Exception {
        backend.server.createAccount(NAME, EMAIL, MOBILE, PASSWORD);
        Activity main = AppRun.launch();
        click(main.findViewById(R.id.menuAccount));
        // The first attempt uses a wrong password, then the same login screen is retried with the
        // right one.
        Activity login = login(main, "wrong-one");
        assertEquals("Wrong e-mail address or password", info(login));
        type(login, R.id.editTextPassword, PASSWORD);
        click(right(login));
        assertEquals(5700, back(main, login));
        assertEquals(NAME, text(main, R.id.editTextNameCard));
        assertEquals("07700900555", text(main, R.id.editTextMobileCard));
        assertEquals("**** **** **** 4242", text(main, R.id.cardNumberText));

        click(main.findViewById(R.id.buttonLogout));
        assertFalse(bounce().getSession().hasPassengerSession());
        assertEquals(string(R.string.menu_account), text(main, R.id.menuAccount));
        assertFalse(main.findViewById(R.id.menuVoucher).isEnabled());
        assertNotNull(main.findViewById(R.id.buttonRegister));

        // Booked on another phone: logging in here restores that job and follows it; Log out waits.
        bookElsewhere();
        login = login(main, PASSWORD);
        assertEquals(5700, back(main, login));
        Journey journey = bounce().getJourney();
        assertTrue(journey.isBooked());
        assertEquals(backend.server.lastJob(EMAIL).getString("jobId"), journey.getBookedJobId());
        // Log out stays disabled while a job is booked.
        assertFalse(main.findViewById(R.id.buttonLogout).isEnabled());
        // The restored job is followed until it reaches DRIVER_ARRIVED.
        until(() -> journey.getStatus() == JobStatus.DRIVER_ARRIVED);
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        backend.server.createAccount(NAME, EMAIL, MOBILE, PASSWORD);
        Activity main = AppRun.launch();
        click(main.findViewById(R.id.menuAccount));
        click(main.findViewById(R.id.buttonRegister));
        Activity login = next(LoginActivity.class);
        click(login.findViewById(R.id.forgot_password));
        Activity email = next(ResetPasswordEmailActivity.class);
        type(email, R.id.emailInput, EMAIL);
        type(email, R.id.mobileInput, MOBILE);
        click(right(email));

        Activity reset = next(ResetPasswordCodeActivity.class);
        type(reset, R.id.resetCode, backend.server.resetCode(EMAIL));
        type(reset, R.id.newPassword, NEW_PASSWORD);
        // The confirm field differs by one character, so the passwords do not match.
        type(reset, R.id.confirmNewPassword, NEW_PASSWORD + "x");
        click(right(reset));
        assertEquals(string(R.string.info_error_passwords_dont_match), info(reset));
        // A five-character password is refused as too short even when both fields match.
        type(reset, R.id.newPassword, "abc12");
        type(reset, R.id.confirmNewPassword, "abc12");
        click(right(reset));
        assertEquals(string(R.string.info_error_password_to_short), info(reset));
        type(reset, R.id.newPassword, NEW_PASSWORD);
        type(reset, R.id.confirmNewPassword, NEW_PASSWORD);
        click(right(reset));
        // Reset, and logged in with the new password.
        assertEquals(string(R.string.info_text_password_reset), info(reset));
        // Once used, the server no longer has a reset code for the account.
        assertNull(backend.server.resetCode(EMAIL));
        click(right(reset));
        // Reset and the e-mail screen both finish with 5702, handed back up to the login screen.
        assertEquals(5702, back(email, reset));
        assertEquals(5702, back(login, email));
        back(main, login);
        assertEquals(string(R.string.menu_account_logged_in), text(main, R.id.menuAccount));
        assertEquals(NAME, text(main, R.id.editTextNameCard));
    }

    @Test
    public void manageAccountDetails() throws Exception {
        backend.server.createAccount(NAME, EMAIL, MOBILE, PASSWORD);
        Activity main = logIn();

        click(main.findViewById(R.id.changePassword));
        Activity change = next(ChangePasswordActivity.class);
        type(change, R.id.changeNewPassword, NEW_PASSWORD);
        type(change, R.id.changeConfirmPassword, NEW_PASSWORD);
        click(right(change));
        assertEquals(string(R.string.info_text_password_changed), info(change));

        // Edit asks for the password: the old one is refused now, the new one opens the details.
        Activity confirm = confirmPassword(main, PASSWORD);
        // The old password is refused, with this exact text in the form's info line.
        assertEquals("Wrong password - Wrong password", info(confirm));
        type(confirm, R.id.existingPassword, NEW_PASSWORD);
        click(right(confirm));
        Activity edit = next(EditDetailsActivity.class);
        type(edit, R.id.editTextNameCard, "Ann Walker");
        click(right(edit));
        // A successful edit finishes the details screen and updates both the account screen and
        // the server.
        assertTrue(edit.isFinishing());
        assertEquals("Ann Walker", text(main, R.id.editTextNameCard));
        assertEquals("Ann Walker", backend.server.account(EMAIL).getString("name"));

        // A new mobile: another account's number is refused; Verify has the server send the code,
        // and once it is verified the screens close.
        backend.server.createAccount("Bob Other", "bob@example.com", "07700 900888", PASSWORD);
        confirmPassword(main, NEW_PASSWORD);
        edit = next(EditDetailsActivity.class);
        click(edit.findViewById(R.id.textMobile));
        Activity phone = next(UpdatePhoneNumberActivity.class);
        type(phone, R.id.newPhoneNumber, "07700 900888");
        click(right(phone));
        assertEquals(string(R.string.info_error_account_already_exists), info(phone));
        type(phone, R.id.newPhoneNumber, "07700 900777");
        click(right(phone));
        Activity verify = next(VerifyCodeActivity.class);
        type(verify, R.id.editTextCode, backend.server.validationCode("07700 900777"));
        click(right(verify));
        // Verifying the new number finishes the verify screen with 5700, and the phone screen
        // closes as well.
        assertEquals(5700, back(phone, verify));
        assertTrue(phone.isFinishing());
        assertEquals("07700900777", backend.server.account(EMAIL).getString("mobile"));
        assertEquals("07700900777", text(main, R.id.editTextMobileCard));

        // The card row shows the card on file; a new card replaces it.
        confirmPassword(main, NEW_PASSWORD);
        edit = next(EditDetailsActivity.class);
        assertEquals("**** **** **** 4242", text(edit, R.id.cardNumberText));
        click(edit.findViewById(R.id.editCardButton));
        Activity card = next(RegisterCardActivity.class);
        // The card form opens filled with the card on file from createAccount: its last four
        // digits, month 12 and a year three ahead of now, unlike the two-year YEAR typed by
        // card().
        assertEquals("4242", text(card, R.id.editTextCardNumber));
        assertEquals("12", text(card, R.id.expiryMonth));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 3), text(card, R.id.expiryYear));
        // Month "6" comes back from the server as the number 6.
        card(card, "5555555555554444", "6", "321");
        assertEquals(string(R.string.info_error_register_card_success), info(card));
        click(right(card));
        assertTrue(card.isFinishing());
        assertEquals("**** **** **** 4444", text(main, R.id.cardNumberText));
        JSONObject account = backend.server.account(EMAIL);
        assertEquals("4444", account.getString("cardDigits"));
        assertEquals(6, account.getInt("cardExpiresMonth"));
    }

    /** With no card on file, the card row opens an empty card form. */
    @Test
    public void cardRowWithNoCardOnFile() throws Exception {
        backend.server.createAccount(NAME, EMAIL, MOBILE, PASSWORD);
        // The card is removed so that the account has none on file.
        backend.server.removeCard(EMAIL);
        Activity main = logIn();
        confirmPassword(main, PASSWORD);
        Activity edit = next(EditDetailsActivity.class);
        click(edit.findViewById(R.id.editCardButton));
        Activity card = next(RegisterCardActivity.class);
        assertEquals("", text(card, R.id.editTextCardNumber));
        assertEquals("", text(card, R.id.expiryMonth));
        assertEquals("", text(card, R.id.expiryYear));
    }

    @Test
    public void applyVoucher() throws Exception {
        backend.server.createAccount(NAME, EMAIL, MOBILE, PASSWORD);
        Activity main = logIn();
        click(main.findViewById(R.id.menuVoucher));
        assertEquals("\u00a30.00", text(main, R.id.currentCredit));

        // An unknown code fails and leaves the credit alone.
        type(main, R.id.editTextCode, "NOSUCH1");
        click(right(main));
        assertEquals(string(R.string.info_error_apply_voucher_failed), info(main));
        // The lower-case code is accepted, and a balance of 1000 shows as £10.00.
        type(main, R.id.editTextCode, "ride10");
        click(right(main));
        assertEquals(string(R.string.info_text_apply_voucher_success), info(main));
        assertEquals("\u00a310.00", text(main, R.id.currentCredit));
        assertEquals(1000, backend.server.account(EMAIL).getInt("balance"));
    }

    // ---- helpers ----

    /** Launches the app and logs in from menu Account; the account screen is shown. */
    private static Activity logIn() throws Exception {
        // Login returns the login screen, whose finished result is handed back to main here.
        Activity main = AppRun.launch();
        click(main.findViewById(R.id.menuAccount));
        back(main, login(main, PASSWORD));
        return main;
    }

    /** From the logged-out account screen: Log in with the e-mail and this password. */
    private static Activity login(Activity main, String password) {
        // buttonRegister on the logged-out account screen opens LoginActivity.
        click(main.findViewById(R.id.buttonRegister));
        Activity login = next(LoginActivity.class);
        type(login, R.id.editTextEmail, EMAIL);
        type(login, R.id.editTextPassword, password);
        click(right(login));
        return login;
    }

    /** Account screen: Edit, then the password on ConfirmPasswordActivity. */
    private static Activity confirmPassword(Activity main, String password) {
        // On the logged-in account screen the header's right button is Edit, which first asks for
        // the password.
        click(right(main));
        Activity confirm = next(ConfirmPasswordActivity.class);
        type(confirm, R.id.existingPassword, password);
        click(right(confirm));
        return confirm;
    }

    /** Name, mobile and e-mail on the create-account form. */
    private static void details(Activity activity) {
        type(activity, R.id.editTextName, NAME);
        type(activity, R.id.editTextMobile, MOBILE);
        type(activity, R.id.editTextEmail, EMAIL);
    }

    /** The card form filled in and sent (Add or Confirm). */
    private static void card(Activity card, String number, String month, String cvv) {
        type(card, R.id.editTextCardName, NAME);
        type(card, R.id.editTextCardNumber, number);
        type(card, R.id.expiryMonth, month);
        type(card, R.id.expiryYear, YEAR);
        type(card, R.id.editTextCvv, cvv);
        type(card, R.id.editTextPostcode, "SW1A 2JR");
        click(right(card));
    }

    /** The pick-up pinned at the map, a drop-off chosen on the search screen; Book is shown. */
    private static void planJourney(Activity main) throws Exception {
        Journey journey = bounce().getJourney();
        // The first journey point has to have a place before the drop-off can be picked.
        until(() -> journey.getJourneyPoint(0).getPlace() != null);
        // Child 1 of the journey points list is the drop-off row; tapping it starts
        // SearchPlaceActivity.
        click(((ViewGroup) main.findViewById(R.id.journeyPointsList)).getChildAt(1));
        Intent search = started(SearchPlaceActivity.class);
        Place station = bounce().getPopularPlaces().getCategoryPlaces("station").get(0);
        // The first popular station is delivered to main as if it had been chosen on the search
        // screen.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place", station));
        // Planning is complete once Book is visible and the journey is NEW_COMPLETE.
        until(() -> main.findViewById(R.id.blueButtonTaxi).getVisibility() == View.VISIBLE
                && journey.getEditState() == Journey.EditState.NEW_COMPLETE);
    }

    /** The passenger books a job on another phone, which has seen it once (finding drivers). */
    private void bookElsewhere() throws Exception {
        JSONObject login = new JSONObject().put("email", EMAIL).put("password", PASSWORD);
        // Only the name=value part of the session cookie is kept; for "s=abc; Path=/" the cookie
        // is "s=abc".
        String cookie = call("POST", "passenger/login", null, login).getHeaderField("Set-Cookie").split(";")[0];
        JSONArray places = new JSONArray()
                .put(new JSONObject().put("street", "Bridge Street").put("lat", 51.5011).put("lng", -0.1247))
                .put(new JSONObject().put("street", "Baker Street").put("lat", 51.5238).put("lng", -0.1586));
        // A two-place job is created, then read once through passenger/job/current with the same
        // cookie.
        call("POST", "passenger/job", cookie, new JSONObject().put("places", places));
        call("GET", "passenger/job/current", cookie, null);
    }

    private HttpURLConnection call(String method, String path, String cookie, JSONObject body) throws IOException {
        // Every backend path is resolved under /driver/v1/ on the test server.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.server.url() + "/driver/v1/" + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            // Output has to be enabled before getOutputStream, which then sends the JSON body as
            // UTF-8.
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request; any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static BouncePassenger bounce() {
        return (BouncePassenger) RuntimeEnvironment.getApplication();
    }

    private static Intent started(Class<? extends Activity> cls) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // matched only once; an empty queue fails the not-null assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity started last, created and shown. */
    private static <T extends Activity> T next(Class<T> cls) {
        // The activity is built from the intent that started it, so the extras it reads are the
        // app's, and setup takes it through to resumed.
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** The child has finished: its result goes to the activity that started it. Returns the code. */
    private static int back(Activity parent, Activity child) {
        // The child must already be finishing; its result code and intent go to the parent through
        // the child's own intent, and idle() lets the parent handle them.
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        int code = shadowOf(child).getResultCode();
        shadowOf(parent).receiveResult(child.getIntent(), code, shadowOf(child).getResultIntent());
        idle();
        return code;
    }

    private static void click(View view) {
        // performClick calls the listener even on a disabled view, so this assertion keeps the
        // test from tapping a button a user could not.
        assertTrue("disabled", view.isEnabled());
        view.performClick();
        idle();
    }

    private static View right(Activity activity) {
        // The right button of the screen's Header is the action these flows tap on every form,
        // such as Next, Log in or Book.
        return ((Header) activity.findViewById(R.id.header)).getRightButtonView();
    }

    /**
     * The text is set straight on the EditText; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String info(Activity activity) {
        // Every form shows its errors and results in formInfoText, which the tests compare with
        // string resources or server messages.
        return text(activity, R.id.formInfoText);
    }
}
