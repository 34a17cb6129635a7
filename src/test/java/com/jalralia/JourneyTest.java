package com.jalralia;

import static com.jalralia.AppRun.idle;
import static com.jalralia.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralia.model.Journey;
import com.jalralia.model.Place;
import com.jalralia.model.PopularPlaces;
import com.jalralia.model.UserSession;
import com.jalralia.utils.BasicCache;
import com.jalralia.view.activity.RefinePlaceActivity;
import com.jalralia.view.activity.SearchPlaceActivity;
import com.jalralia.view.activity.SearchPopularActivity;
import com.jalralia.view.adapter.RefineSearchAdapter;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.MapAnimationContainer;
import com.jalralia.view.widget.MapWithOverlayView;
import com.jalralia.view.widget.MapWrapperView;
import com.jalralia.view.widget.QuickClearEditText;
import com.jalralia.view.widget.StringFormatters;
import com.jalralia.view.widget.TickerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpGet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 2 and 3: plan a journey on the map (pick-up at the device's GPS fix, drop-off where the map
 * is dragged to) and find a place by text (SearchPlaceActivity, SearchPopularActivity,
 * RefinePlaceActivity); each ends with the route, the ETA and the server's price shown.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {

    /** The GPS fix: 10 Downing Street. */
    private static final double LAT = 51.50340, LNG = -0.12760;
    private static final String PICK_UP = "From|10 Downing Street|London, SW1A 2AA|";

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    @Test
    public void planJourneyOnMap() throws Exception {
        Activity main = launch();
        assertEquals(PICK_UP + "To|Tap to set destination|", texts(main, R.id.journeyPointsList));
        assertEquals("DROP-OFF|Set your drop-off point|", texts(main, R.id.footer));

        // Dragging the map moves it under the drop-off pin, which stays at the centre: to the Strand.
        drag(main, -82, 129);
        waitFor(main, R.id.footer, "BOOK NOW|");
        assertEquals(PICK_UP + "To|100 Strand|London, WC2R 0EW|", texts(main, R.id.journeyPointsList));
        LatLng dropOff = map(main).getCameraPosition().target;
        assertQuoteShown(main);

        // The route from the directions service runs from the pick-up to the drop-off.
        Polyline route = route(main);
        List<LatLng> points = route.getPoints();
        assertTrue(route.isVisible());
        assertTrue(points.size() > 2);
        assertNear(new LatLng(LAT, LNG), points.get(0));
        assertNear(dropOff, points.get(points.size() - 1));
    }

    @Test
    public void findPlaceByText() throws Exception {
        Activity main = launch();
        Intent searchIntent = openSearch(main);
        Activity search = Robolectric.buildActivity(SearchPlaceActivity.class, searchIntent).setup().get();

        // Before any text, the popular categories; one of them lists its places.
        waitFor(search, R.id.refineList, "Sights|");
        row(search, "Sights").performClick();
        Intent popularIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        Activity popular = Robolectric.buildActivity(SearchPopularActivity.class, popularIntent).setup().get();
        idle();
        assertEquals("Sights|Great Russell Street|London, WC1B 3DG|The Mall|London, SW1A 1AA|"
                + "Tower Hill|London, EC3N 4AB|", texts(popular, R.id.header) + texts(popular, R.id.popularList));
        popular.finish();

        // Typed text: the geocoder's addresses, then the popular places that start with it.
        ((EditText) search.findViewById(R.id.editText)).setText("Victoria");
        waitFor(search, R.id.refineList, "Terminus Place|");
        assertEquals("1 Victoria Street|London, SW1H 0ET|50 Victoria Street|London, SW1H 0TL|"
                + "52 Victoria Street|London, SW1H 0TL|123 Victoria Street|London, SW1E 6DE|"
                + "Terminus Place|London, SW1V 1JU|", texts(search, R.id.refineList));

        // The chosen address's house number is edited, and the place goes back to the journey.
        row(search, "50 Victoria Street").performClick();
        Intent refineIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        Activity refine = Robolectric.buildActivity(RefinePlaceActivity.class, refineIntent).setup().get();
        EditText number = refine.findViewById(R.id.editText);
        assertEquals("50", number.getText().toString());
        number.setText("48");
        ((Header) refine.findViewById(R.id.header)).getRightButtonView().performClick();
        shadowOf(search).receiveResult(refineIntent, shadowOf(refine).getResultCode(), shadowOf(refine).getResultIntent());
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        // A new quote for the new drop-off.
        waitFor(main, R.id.footer, "BOOK NOW|");
        assertEquals(PICK_UP + "To|48 Victoria Street|London, SW1H 0TL|", texts(main, R.id.journeyPointsList));
        assertQuoteShown(main);
        assertNear(new LatLng(51.49780, -0.13310), last(route(main).getPoints()));
    }

    /** A postcode lists the addresses around it without house numbers; unknown text lists nothing. */
    @Test
    public void postcodeAndUnknownSearch() throws Exception {
        Activity main = launch();
        Activity search = Robolectric.buildActivity(SearchPlaceActivity.class, openSearch(main)).setup().get();
        EditText text = search.findViewById(R.id.editText);

        text.setText("sw1a2ne");
        waitFor(search, R.id.refineList, "Parliament Street|");
        assertEquals("Parliament Street|London, SW1A 2NE|Parliament Street|London, SW1A 2NE|"
                + "Downing Street|London, SW1A 2AB|Downing Street|London, SW1A 2AA|"
                + "Whitehall|London, SW1A 2AS|", texts(search, R.id.refineList));

        text.setText("Nowhere Lane");
        waitFor(search, R.id.refineList, "No results|Try another search|");
    }

    /** A pin with no address, or a route the directions service cannot give, offers no booking. */
    @Test
    public void failedLookupsShowNoBooking() throws Exception {
        Activity main = launch();
        Journey journey = ((BouncePassenger) main.getApplication()).getJourney();

        // Out at sea, the geocoder finds no address for the drop-off.
        map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.5, -0.5)));
        drag(main, 0, 0);
        waitFor(main, R.id.journeyPointsList, "To|Address not found|Tap to try again|");
        waitFor(main, R.id.footer, "NO TAXIS|Tap to search again|");
        assertEquals("No taxis available|", texts(main, R.id.statusBar));

        // With the servers out of reach, no route and again no booking.
        List<Journey.EditState> states = new CopyOnWriteArrayList<>();
        journey.addObserver((observable, data) -> states.add(journey.getEditState()));
        backend.server.stop();
        drag(main, 0, 0);
        until(() -> states.contains(Journey.EditState.NEW_SEARCHING)
                && states.get(states.size() - 1) != Journey.EditState.NEW_SEARCHING);
        waitFor(main, R.id.footer, "NO TAXIS|Tap to search again|");
        assertFalse(route(main).isVisible());
        assertEquals(null, journey.getLastSearch());
    }

    /** The search list after a category's list: the category keeps its places, and the recent places show. */
    @Test
    public void searchListAfterCategoryListKeepsTheCategory() throws Exception {
        Activity main = launch();
        BouncePassenger app = (BouncePassenger) main.getApplication();
        PopularPlaces popular = app.getPopularPlaces();
        until(() -> popular.getCategoryPlaces("sight") != null);
        List<Place> sights = new ArrayList<>(popular.getCategoryPlaces("sight"));
        UserSession session = app.getSession();
        Place recent = popular.getCategoryPlaces("station").get(0);
        session.setRecentPlaces(Arrays.asList(recent));

        RefineSearchAdapter adapter = new RefineSearchAdapter(main);
        adapter.showPlaceTypeList(popular, "sight");
        adapter.showSearchList(app.getJourney().getJourneyPoint(1), popular, session, null);
        assertEquals(sights, popular.getCategoryPlaces("sight"));
        assertEquals(recent, adapter.getItem(0));
    }

    /**
     * Popular places come through the download cache: a download cut short, or refused with an
     * error, keeps the last whole copy, whatever the URL (this one's file name would hold a "/").
     */
    @Test
    public void downloadCacheKeepsTheLastWholeCopy() throws Exception {
        String[] reply = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String modified = "Tue, 15 Dec 2026 10:00:00 GMT";
            byte[] body = "[\"Paddington\"]".getBytes(StandardCharsets.UTF_8);
            // The cut reply closes short of its length, which throws and drops the connection.
            try (OutputStream out = ex.getResponseBody()) {
                if (reply[0].equals("cut")) {
                    ex.getResponseHeaders().set("Last-Modified", modified);
                    ex.sendResponseHeaders(200, 100);
                    out.write(body);
                } else if (reply[0].equals("error")) {
                    ex.sendResponseHeaders(500, 4);
                    out.write("oops".getBytes(StandardCharsets.UTF_8));
                } else if (modified.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"))) {
                    ex.sendResponseHeaders(304, -1);
                } else {
                    ex.getResponseHeaders().set("Last-Modified", modified);
                    ex.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            BasicCache cache = new BasicCache(Files.createTempDirectory("cache").toFile());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/static/pois.json?????";
            String[] replies = {"cut", "whole", "error", "whole"};
            String[] loaded = {"", "[\"Paddington\"]", "[\"Paddington\"]", "[\"Paddington\"]"};
            for (int i = 0; i < replies.length; i++) {
                reply[0] = replies[i];
                assertEquals(replies[i], loaded[i],
                        new String(cache.loadBytes(new HttpGet(url), true), StandardCharsets.UTF_8));
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * The map screen's parts: a map told to follow the user before any fix moves to the first fix
     * in that time, once; opening slides the footer's zone even when the header's is already there.
     */
    @Test
    public void mapFollowsTheFirstFixAndOpensBothZones() throws Exception {
        Activity main = launch();
        MapWrapperView wrapper = new MapWrapperView(main, null);
        wrapper.forwardOnCreate(null);
        wrapper.setAutoMoveToMyLocation(60000);
        wrapper.setMyLocation(fix(51.5154, -0.1755), fix(51.5154, -0.1755));
        assertNear(new LatLng(51.5154, -0.1755), wrapper.getGoogleMap().getCameraPosition().target);
        wrapper.setMyLocation(fix(LAT, LNG), fix(LAT, LNG));
        assertNear(new LatLng(51.5154, -0.1755), wrapper.getGoogleMap().getCameraPosition().target);

        MapAnimationContainer container = main.findViewById(R.id.animationContainer);
        View bottom = main.findViewById(R.id.botAnimationZone);
        main.findViewById(R.id.topAnimationZone).scrollTo(0, main.findViewById(R.id.header).getHeight());
        container.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        container.computeScroll();
        assertTrue(main.findViewById(R.id.footer).getHeight() > 0);
        assertEquals(-main.findViewById(R.id.footer).getHeight(), bottom.getScrollY());
    }

    /** A clearable text field placed away from its parent's left edge: a finger lifted on its icon empties it. */
    @Test
    public void clearableFieldClearsFromItsIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuickClearEditText field = new QuickClearEditText(activity, null);
        field.setText("Baker Street");
        field.setLayoutParams(new ViewGroup.LayoutParams(300, 60));
        field.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        field.layout(100, 0, 400, 60);
        long t = SystemClock.uptimeMillis();
        float x = field.getWidth() - field.getPaddingRight() - 1;
        field.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 30, 0));
        assertEquals("", field.getText().toString());
    }

    // ---- helpers ----

    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Launches the app with a GPS fix at LAT, LNG and waits for the pick-up to be placed. */
    private static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT, LNG));
        Activity main = AppRun.launch();
        waitFor(main, R.id.footer, "DROP-OFF|");
        return main;
    }

    /** Taps the drop-off row (selected, so the tap searches); returns the intent it started. */
    private static Intent openSearch(Activity main) {
        ((ViewGroup) main.findViewById(R.id.journeyPointsList)).getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchPlaceActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A finger on the map: down, moved by dx, dy pixels, up; then the pan-end delay passes. */
    private static void drag(Activity main, float dx, float dy) {
        View map = main.findViewById(R.id.mapWrapper);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /** The status bar shows the ETA in minutes (ticker) and the server's price. */
    private static void assertQuoteShown(Activity main) throws Exception {
        Journey journey = ((BouncePassenger) main.getApplication()).getJourney();
        assertTrue(journey.getQuote() > 0 && journey.getEtaMillis() > 0);
        waitFor(main, R.id.statusBar, "Pick-up in|" + StringFormatters.formatCurrency(journey.getQuote(), true) + "|");
        Field minute = TickerView.class.getDeclaredField("setMinute");
        minute.setAccessible(true);
        for (int i = 0; i < 100 && (journey.getEtaMillis() + 60000) / 60000 != minute.getInt(ticker(main)); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals((journey.getEtaMillis() + 60000) / 60000, minute.getInt(ticker(main)));
    }

    private static View ticker(Activity main) {
        return main.findViewById(R.id.statusPickUpView).findViewById(R.id.tickerView);
    }

    private static GoogleMap map(Activity main) {
        return ((MapWithOverlayView) main.findViewById(R.id.mapWrapper)).getMapView().getGoogleMap();
    }

    /** The map's route line (the stand-in map keeps its shapes in a list). */
    private static Polyline route(Activity main) throws Exception {
        Field shapes = GoogleMap.class.getDeclaredField("shapes");
        shapes.setAccessible(true);
        for (Object shape : (List<?>) shapes.get(map(main))) {
            if (shape instanceof Polyline) {
                return (Polyline) shape;
            }
        }
        throw new AssertionError("no route line on the map");
    }

    private static LatLng last(List<LatLng> points) {
        return points.get(points.size() - 1);
    }

    /** Within the directions polyline's precision. */
    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 2e-5);
        assertEquals(expected.longitude, actual.longitude, 2e-5);
    }

    /** The list row whose title is the given text. */
    private static View row(Activity activity, String title) {
        ViewGroup list = activity.findViewById(R.id.refineList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(title + "|")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + texts(list));
    }

    /** Lets background work finish until the view's texts contain the given text. */
    private static void waitFor(Activity activity, int id, String text) throws InterruptedException {
        for (int i = 0; i < 250 && !texts(activity, id).contains(text); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(texts(activity, id), texts(activity, id).contains(text));
    }

    private static String texts(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    /** The visible texts under a view, each followed by "|". */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
