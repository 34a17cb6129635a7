package com.jalralia;

import static com.jalralia.AppRun.idle;
import static com.jalralia.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalralia.model.DriverDetails;
import com.jalralia.poller.JobInProgressPoller;
import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Place;
import com.jalralia.view.activity.AboutActivity;
import com.jalralia.view.activity.FacebookActivity;
import com.jalralia.view.activity.InviteFriendActivity;
import com.jalralia.view.activity.LoginActivity;
import com.jalralia.view.activity.OnMyWayContactActivity;
import com.jalralia.view.activity.TermsAndPrivacyActivity;
import com.jalralia.view.activity.ThanksActivity;
import com.jalralia.view.activity.TwitterLoginActivity;
import com.jalralia.view.dialog.GlobalAlertOnMyWayDialog;
import com.jalralia.view.widget.ChooseEmailEditText;
import com.jalralia.view.widget.Header;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 13 (invite friends), 14 ("on my way" settings) and 15 (about), from the menu of the
 * launcher activity, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    /** Job 13: the referral code comes from the server and goes out by SMS, e-mail, Twitter and Facebook. */
    @Test
    public void inviteFriendsSharesTheReferralCodeFromTheServer() throws Exception {
        String id = backend.server.createAccount("Sharon Lee", "sharon@example.com", "07700 900123", "secret1");
        String code = "SHAR" + id.substring(1);
        Activity main = logIn(AppRun.launch(), "sharon@example.com", "secret1");

        click(main, R.id.menuInviteFriend);
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_share_now).getVisibility());

        // SMS: the code is fetched from the server (GET passenger/referral), kept in the session, then sent.
        click(main, R.id.shareMessage);
        Intent sms = next(awaitStart(main));
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("text/plain", sms.getType());
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        assertEquals(code, ((BouncePassenger) main.getApplication()).getSession().getUserReferralCode());

        // E-mail: a chooser over an invitation with subject and the code.
        click(main, R.id.shareEmail);
        Intent email = chosen(next(awaitStart(main)));
        assertEquals(main.getString(R.string.invite_fried_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(code));

        // Twitter: TwitterLoginActivity shows the editable tweet and opens the browser's tweet intent.
        click(main, R.id.shareTwitter);
        Activity twitter = open(awaitStart(main), TwitterLoginActivity.class).get();
        EditText tweet = (EditText) twitter.findViewById(R.id.send_voucher);
        assertTrue(tweet.getText().toString().contains(code));
        String text = "Cheaper than a black cab & door to door: code " + code + " #taxi";
        tweet.setText(text);
        click(twitter, R.id.login_twitter_button);
        Intent browser = next(twitter);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("twitter.com", browser.getData().getHost());
        assertEquals(text, browser.getData().getQueryParameter("text"));

        // Facebook: FacebookActivity with the invitation and the sign-in button.
        click(main, R.id.shareFacebook);
        Activity facebook = open(awaitStart(main), FacebookActivity.class).get();
        assertTrue(((TextView) facebook.findViewById(R.id.send_voucher)).getText().toString().contains(code));
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, facebook.findViewById(R.id.login_twitter_button).getVisibility());
    }

    /** Job 13 from a trip: the footer's Share (InviteFriendActivity) and the Thanks screen share the code too. */
    @Test
    public void footerShareAndThanksScreenShareTheReferralCode() throws Exception {
        String id = backend.server.createAccount("Sharon Lee", "sharon@example.com", "07700 900123", "secret1");
        String code = "SHAR" + id.substring(1);
        Activity main = logIn(AppRun.launch(), "sharon@example.com", "secret1");

        // Passenger on board: the journey screen's footer offers Share, which opens InviteFriendActivity.
        click(main, R.id.menuHome);
        Journey journey = onBoard(main);
        journey.notifyObservers();
        until(() -> main.findViewById(R.id.blueButtonShare).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.blueButtonShare).getVisibility());
        click(main, R.id.blueButtonShare);
        Activity invite = open(main, InviteFriendActivity.class).get();
        click(invite, R.id.shareMessage);
        assertTrue(next(awaitStart(invite)).getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // Journey complete -> Thanks (as GlobalAlertJourneyComplete opens it): the saving and the e-mail share.
        Intent thanksIntent = new Intent(main, ThanksActivity.class).putExtra("cost-total", 1200).putExtra("cost-blackcab", 1700);
        Activity thanks = Robolectric.buildActivity(ThanksActivity.class, thanksIntent).setup().get();
        assertTrue(text(thanks, R.id.text_you_saved).endsWith("5"));
        click(thanks, R.id.shareEmail);
        assertTrue(chosen(next(awaitStart(thanks))).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(code));
    }

    /** Logged out, the share buttons of the Invite screen and of Thanks are grey and do nothing. */
    @Test
    public void loggedOutShareButtonsAreGreyAndInert() throws Exception {
        Activity main = AppRun.launch();
        click(main, R.id.menuInviteFriend);
        Activity thanks = Robolectric.buildActivity(ThanksActivity.class, new Intent(main, ThanksActivity.class)).setup().get();
        for (Activity screen : new Activity[] {main, thanks}) {
            for (int button : new int[] {R.id.shareMessage, R.id.shareEmail, R.id.shareTwitter, R.id.shareFacebook}) {
                assertFalse(screen.findViewById(button).performClick());
            }
            assertNull(next(screen));
            assertEquals(screen.getResources().getColor(R.color.text_gray), ((TextView) screen.findViewById(R.id.sms)).getCurrentTextColor());
        }
        assertEquals(View.INVISIBLE, main.findViewById(R.id.text_share_now).getVisibility());
        assertNull(((BouncePassenger) main.getApplication()).getSession().getUserReferralCode());
    }

    /** Job 14: the toggle is kept, a contact's e-mail picked from Contacts is saved and the on-my-way alert sends to it. */
    @Test
    public void onMyWayKeepsTheToggleAndSendsTheAlertToThePickedContact() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity main = AppRun.launch();
        click(main, R.id.menuOnWay);
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButton);
        assertTrue(toggle.isChecked());

        // Contact screen: pick Mum from Contacts, save, done; the menu screen shows the address.
        click(main, R.id.favouriteContact);
        Intent request = shadowOf(main).peekNextStartedActivity();
        ActivityController<OnMyWayContactActivity> contact = open(main, OnMyWayContactActivity.class);
        pick(contact.get(), 1);
        assertEquals("mum@example.com", ((ChooseEmailEditText) contact.get().findViewById(R.id.editTextDefaultEmail)).getText());
        Header header = (Header) contact.get().findViewById(R.id.header);
        header.getRightButtonView().performClick();
        assertEquals(contact.get().getString(R.string.on_way_save_success_email, "mum@example.com"), text(contact.get(), R.id.formInfoText));
        header.getRightButtonView().performClick();
        assertTrue(contact.get().isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(contact.get()).getResultCode(), shadowOf(contact.get()).getResultIntent());
        contact.pause().stop().destroy();
        assertEquals("mum@example.com", text(main, R.id.favouriteContact));

        // Toggle off: the poller raises no alert when the passenger gets on board.
        toggle.performClick();
        JobInProgressPoller poller = ((BouncePassenger) main.getApplication()).getJobInProgressPoller();
        Journey journey = onBoard(main);
        poller.checkShowJourneyAlert(journey, false);
        assertNull(next(main));

        // Toggle on again: on the next trip the alert opens with the saved contact and sends the e-mail to it.
        toggle.performClick();
        journey.setJobStatus(JobStatus.DRIVER_ALLOCATED);
        poller.checkShowJourneyAlert(journey, false);
        journey.setJobStatus(JobStatus.PASSENGER_ON_BOARD);
        poller.checkShowJourneyAlert(journey, false);
        Activity alert = open(main, GlobalAlertOnMyWayDialog.class).get();
        assertTrue(((ToggleButton) alert.findViewById(R.id.toggleButton)).isChecked());
        click(alert, R.id.sendButton);
        Intent email = next(alert);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("mum@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(alert.getString(R.string.on_my_way_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains("Dev Patel") && body.contains("1 Bridge Street") && body.contains("221 Baker Street"));
        assertTrue(alert.isFinishing());
    }

    /** A contact without an e-mail shows an error; an empty address is saved as none, and the alert then has none. */
    @Test
    public void contactWithoutEmailAndEmptyAddress() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity main = AppRun.launch();
        click(main, R.id.menuOnWay);
        click(main, R.id.favouriteContact);
        Intent request = shadowOf(main).peekNextStartedActivity();
        OnMyWayContactActivity contact = open(main, OnMyWayContactActivity.class).get();
        pick(contact, 2);
        assertEquals(contact.getString(R.string.info_error_contact_no_email), text(contact, R.id.formInfoText));
        assertEquals("", ((ChooseEmailEditText) contact.findViewById(R.id.editTextDefaultEmail)).getText());

        // Saving the empty field: "no address" is shown and Save stays (no Done).
        Header header = (Header) contact.findViewById(R.id.header);
        header.getRightButtonView().performClick();
        assertEquals(contact.getString(R.string.on_way_save_success_blank), text(contact, R.id.formInfoText));
        assertEquals(contact.getString(R.string.header_button_save), ((TextView) header.getRightButtonView()).getText().toString());
        shadowOf(main).receiveResult(request, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());
        TextView label = (TextView) main.findViewById(R.id.favouriteContact);
        assertEquals("", label.getText().toString());
        assertEquals("Choose a contact", label.getHint().toString());

        // The alert, opened as the poller opens it, has no address filled in.
        onBoard(main);
        Intent poller = new Intent(main, GlobalAlertOnMyWayDialog.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Activity alert = Robolectric.buildActivity(GlobalAlertOnMyWayDialog.class, poller).setup().get();
        assertEquals("", ((ChooseEmailEditText) alert.findViewById(R.id.editTextEmail)).getText());
    }

    /** Job 15: menu About shows the version, sends feedback by e-mail, and opens the terms and the privacy policy; AboutActivity shows the same. */
    @Test
    public void aboutShowsVersionFeedbackTermsAndPrivacy() throws Exception {
        Activity main = AppRun.launch();
        click(main, R.id.menuAbout);
        assertEquals("Version 1.0", text(main, R.id.appVersion));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        for (Activity screen : new Activity[] {main, about}) {
            click(screen, R.id.sendFeedback);
            Intent feedback = chosen(next(screen));
            assertEquals("feedback@rides.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            click(screen, R.id.termsConditions);
            Activity terms = open(screen, TermsAndPrivacyActivity.class).get();
            assertEquals("Terms and conditions", text(terms, R.id.headerText));
            assertTrue(text(terms, R.id.privacy_policy).startsWith("Terms and conditions"));
            ((Header) terms.findViewById(R.id.header)).getLeftButtonView().performClick();
            assertTrue(terms.isFinishing());

            click(screen, R.id.privacyPolicy);
            Activity privacy = open(screen, TermsAndPrivacyActivity.class).get();
            assertEquals("Privacy policy", text(privacy, R.id.headerText));
            assertTrue(text(privacy, R.id.privacy_policy).contains("We do not sell your details."));
        }
    }

    // ---- helpers ----

    /** Menu Account (logged out) -> "log in" -> LoginActivity; its result goes back to MainActivity. */
    private static Activity logIn(Activity main, String email, String password) throws InterruptedException {
        click(main, R.id.menuAccount);
        click(main, R.id.buttonRegister);
        Intent request = shadowOf(main).peekNextStartedActivity();
        Activity login = open(main, LoginActivity.class).get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        ((Header) login.findViewById(R.id.header)).getRightButtonView().performClick();
        until(login::isFinishing);
        assertEquals(5700, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
        assertTrue(((BouncePassenger) main.getApplication()).getSession().hasPassengerSession());
        return main;
    }

    /** The journey state the on-board alerts and footer rest on: two points, a driver, on board. */
    private static Journey onBoard(Activity main) {
        Journey journey = ((BouncePassenger) main.getApplication()).getJourney();
        journey.getJourneyPoint(0).setGeoCodedPlace(new Place(null, null, null, "1", "Bridge Street",
                "SW1A 2JR", "London", "GB", 51.5008, -0.1236), true);
        journey.getJourneyPoint(1).setGeoCodedPlace(new Place(null, null, null, "221", "Baker Street",
                "NW1 6XE", "London", "GB", 51.5237, -0.1585), true);
        DriverDetails driver = DriverDetails.getOrCreateDriver("D7");
        driver.setDriverDetails("D7", "Dev Patel", "07700900777", null, null);
        driver.setVehicleDetails("V7", "TX4", "LX12 ABC", null, "LEVC", "black");
        journey.setDriver(driver);
        journey.setBooked(true);
        journey.setEditState(Journey.EditState.NOT_EDITABLE);
        journey.setJobStatus(JobStatus.PASSENGER_ON_BOARD);
        return journey;
    }

    /** Taps the field's contact button and answers the device's contact picker with the given contact. */
    private static void pick(Activity activity, long contactId) {
        ViewGroup field = (ViewGroup) activity.findViewById(R.id.editTextDefaultEmail);
        assertTrue(field.getChildAt(1).performClick());
        Intent pick = next(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        Intent picked = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
    }

    /** Waits until the activity has started another one (e.g. once the referral code has come). */
    private static Activity awaitStart(Activity activity) throws InterruptedException {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        return inner;
    }

    /** Follows the activity the app started, checking it is the expected one. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        Intent intent = next(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The device's contacts: 1 Mum (mum@example.com), 2 Dad (no e-mail). */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(Email.CONTENT_URI)) {
                MatrixCursor emails = new MatrixCursor(new String[] {Email.CONTACT_ID, Email.DATA});
                if (selection.equals(Email.CONTACT_ID + " = ?") && args[0].equals("1")) {
                    emails.addRow(new Object[] {1, "mum@example.com"});
                }
                return emails;
            }
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[] {uri.getLastPathSegment(), uri.getLastPathSegment().equals("1") ? "Mum" : "Dad"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
