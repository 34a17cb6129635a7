/*
 * Unit tests of the JSON parsing and persistence the app relies on. A booked journey must come
 * back unchanged after PersistedJourney saves and restores it. Job updates shift the server's
 * arrival time by the given offset and reject unknown statuses, single-place jobs and null ids.
 * Account data maps a missing job id to null, directions decode the polyline and add up the legs,
 * and messages are filtered by sequence number.
 */
package com.jalralia.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalralia.model.JobStatus;
import com.jalralia.model.Journey;
import com.jalralia.model.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of JsonBuilder and JsonParser that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    /**
     * JUnit 4 creates a new test-class instance for each test method, so no parser state carries
     * over between tests.
     */
    private final JsonParser parser = new JsonParser();

    /**
     * Minimal place object with a fixed post code; only the street and coordinates vary between
     * calls.
     */
    private static JSONObject place(String street, double lat, double lng) throws JSONException {
        return new JSONObject().put("street", street).put("postCode", "SW1A 2JR").put("lat", lat).put("lng", lng);
    }

    /**
     * Server job with fixed id J7, quote 1234, ETA 60000 and arrival time 1000000. The places go
     * in as given, so the rejection cases can build a job with only one place.
     */
    private static JSONObject job(String status, JSONObject... places) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject p : places) {
            array.put(p);
        }
        return new JSONObject().put("jobId", "J7").put("jobStatus", status).put("places", array)
                .put("quote", 1234).put("etaTimeMillis", 60000).put("timeDriverArrived", 1000000L);
    }

    @Test
    public void bookedJourneySurvivesPersistAndRestore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Journey booked = new Journey();
        JSONObject driver = new JSONObject().put("driverId", "D9").put("name", "Sam").put("mobile", "07700900123")
                .put("lat", 51.5).put("lon", -0.12).put("vehicleRegistration", "AB12 CDE");
        parser.restoreServerJourney(booked, job("driver_arrived", place("Bridge Street", 51.501, -0.1247),
                place("Baker Street", 51.5238, -0.1586)), driver, 0);
        // The black-cab price is not in the job JSON, so it is set here, and the restore must
        // still return 2000.
        booked.setBlackcabPrice(2000);

        PersistedJourney.persistJourney(context, booked);
        // A fresh Journey is filled, so every value asserted below must have passed through the
        // persisted copy.
        Journey restored = new Journey();
        PersistedJourney.restore(context, restored);

        assertEquals("J7", restored.getBookedJobId());
        assertEquals(JobStatus.getByServerString("driver_arrived"), restored.getStatus());
        assertEquals(1234, restored.getQuote());
        assertEquals(2000, restored.getBlackcabPrice());
        assertEquals(booked.getTimeArrived(), restored.getTimeArrived());
        assertEquals(Journey.EditState.NOT_EDITABLE, restored.getEditState());
        assertEquals(booked.getNumJourneyPoints(), restored.getNumJourneyPoints());
        assertEquals("Baker Street", restored.getJourneyPoint(restored.getNumJourneyPoints() - 1).getPlace().getStreet());
        // Coordinates are compared with a 1e-9 tolerance.
        assertEquals(51.501, restored.getJourneyPoint(0).getLat(), 1e-9);
        assertEquals("Sam", restored.getDriver().getName());
        assertEquals("07700900123", restored.getDriver().getMobile());
    }

    @Test
    public void jobUpdateMovesArrivalToDeviceTimeAndRefusesWhatTheAppCannotShow() throws Exception {
        JSONObject from = place("Bridge Street", 51.501, -0.1247);
        JSONObject to = place("Baker Street", 51.5238, -0.1586);
        // The offset 5000 is subtracted from the server's 1000000, giving 995000.
        assertEquals(1000000L - 5000L, parser.parseJobUpdate(job("driver_arrived", from, to), 5000).getTimeDriverArrived());
        // A zero arrival time from the server must come out as -1, not as 0 minus the offset.
        assertEquals(-1L, parser.parseJobUpdate(job("driver_allocated", from, to).put("timeDriverArrived", 0), 5000)
                .getTimeDriverArrived());
        // The three inputs that must raise JSONException: an unknown status, a job with a single
        // place and a JSON-null jobId.
        for (JSONObject bad : new JSONObject[] {job("teleported", from, to), job("driver_allocated", from),
                job("driver_allocated", from, to).put("jobId", JSONObject.NULL)}) {
            try {
                parser.parseJobUpdate(bad, 0);
                // Reached only if the parser accepted bad input; the empty catch is the passing
                // path.
                fail("accepted " + bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void accountWithoutAJobHasNoCurrentJobAndABalance() throws Exception {
        // Both JSON null and an empty string must give a null job id, and a missing balance must
        // read as 0.
        for (Object none : new Object[] {JSONObject.NULL, ""}) {
            AccountData data = parser.parseAccountData(new JSONObject().put("name", "Ann").put("currentJobId", none));
            assertNull(data.getCurrentJobId());
            assertEquals(Integer.valueOf(0), data.getBalance());
        }
        assertEquals("J7", parser.parseAccountData(new JSONObject().put("currentJobId", "J7")).getCurrentJobId());
    }

    @Test
    public void directionsDecodeThePolylineAndSumTheLegs() throws Exception {
        // Each leg is 1500 m and 200 s, so the two identical legs must sum to 3000 m and 400 s.
        JSONObject leg = new JSONObject().put("distance", new JSONObject().put("value", 1500))
                .put("duration", new JSONObject().put("value", 200));
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg).put(leg))
                .put("overview_polyline", new JSONObject().put("points", "_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
        GoogleDirections directions = parser.parseGoogleDirections(new JSONObject().put("routes", new JSONArray().put(route)));

        assertEquals(3000, directions.getDistance());
        assertEquals(400, directions.getDurationSeconds());
        // The encoded polyline must decode to three points, whose coordinates are checked one each
        // below.
        assertEquals(3, directions.getDirections().size());
        assertEquals(38.5, directions.getDirections().get(0).latitude, 1e-9);
        assertEquals(-120.95, directions.getDirections().get(1).longitude, 1e-9);
        assertEquals(43.252, directions.getDirections().get(2).latitude, 1e-9);
    }

    @Test
    public void onlyMessagesAfterTheLastSeenAreRead() throws Exception {
        JSONArray messages = new JSONArray();
        for (int seq = 1; seq <= 3; seq++) {
            messages.put(new JSONObject().put("from", "driver/D9").put("text", "m" + seq).put("seqNumber", seq));
        }
        // With last seen 1, only seq 2 and 3 are returned, in their original order.
        Message[] read = parser.parseMessages(new JSONObject().put("messages", messages), 1);
        assertEquals(2, read.length);
        assertEquals("m2", read[0].getText());
        // An object with no messages key gives an empty array rather than an exception.
        assertEquals(0, parser.parseMessages(new JSONObject(), 0).length);
    }
}
