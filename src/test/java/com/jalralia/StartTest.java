/*
 * Checks in one Robolectric test that launching the app gives a MainActivity whose application is
 * BouncePassenger and whose layout already holds the header, journey points list, footer, status
 * bar and the six slide-menu entries. Because the popular places and auto-dispatch settings are
 * asserted right after the launch returns, both must already be loaded by then.
 */
package com.jalralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.jalralia.view.activity.MainActivity;
import com.jalralia.view.widget.Footer;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.JourneyPointsList;
import com.jalralia.view.widget.StatusBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the launcher opens MainActivity with the journey screen and the slide menu, and fetches
 * popular places and the auto-dispatch settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    @Test
    public void launcherOpensJourneyScreenAndMenu() throws Exception {
        Activity activity = AppRun.launch();

        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getApplication() instanceof BouncePassenger);
        assertTrue(activity.findViewById(R.id.header) instanceof Header);
        assertTrue(activity.findViewById(R.id.journeyPointsList) instanceof JourneyPointsList);
        assertTrue(activity.findViewById(R.id.footer) instanceof Footer);
        assertTrue(activity.findViewById(R.id.statusBar) instanceof StatusBar);
        // At least one journey point row must be built during the launch.
        assertTrue(((JourneyPointsList) activity.findViewById(R.id.journeyPointsList)).getChildCount() > 0);
        for (int item : new int[] {R.id.menuHome, R.id.menuVoucher, R.id.menuOnWay,
                R.id.menuAbout, R.id.menuInviteFriend, R.id.menuAccount}) {
            assertTrue(activity.findViewById(item) != null);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.journeyPointsList).getVisibility());

        // Popular places and the auto-dispatch settings come from the server.
        BouncePassenger bounce = (BouncePassenger) activity.getApplication();
        // Expects exactly four popular-place categories, and the first of them must already have
        // its bitmap.
        assertEquals(4, bounce.getPopularPlaces().getCategories().size());
        assertTrue(bounce.getPopularPlaces().getBitmap(bounce.getPopularPlaces().getCategories().get(0)) != null);
        // The expected 120000 is 120 seconds held as milliseconds.
        assertEquals(120000L, bounce.getAutoDispatch().getDriverTimeOutMillis());
    }
}
