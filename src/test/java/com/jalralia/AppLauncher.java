package com.jalralia;

import static com.jalralia.AppRun.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalralia.model.Journey;
import com.jalralia.model.Journey.EditState;
import com.jalralia.model.JourneyPoint.AddressState;
import com.jalralia.model.Place;
import com.jalralia.view.activity.RefinePlaceActivity;
import com.jalralia.view.activity.SearchPlaceActivity;
import com.jalralia.view.widget.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the backend replacement, opens the app under Robolectric
 * and saves what the screen shows to target/screen.png. With -Dto="some text" the drop-off is
 * searched for the way a user does (tap the drop-off, type, take the first result, Done), so the
 * screen shows the route, the ETA and the price. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    @Test
    public void start() throws Exception {
        Activity main = AppRun.launch();
        Journey journey = ((BouncePassenger) main.getApplication()).getJourney();
        until(() -> journey.getJourneyPoint(0).getAddressState() == AddressState.FOUND
                && journey.getEditState() != EditState.NEW_SEARCHING);
        String to = System.getProperty("to", "");
        if (!to.isEmpty()) {
            // The drop-off row is selected, so a tap on it opens the search.
            ((ViewGroup) main.findViewById(R.id.journeyPointsList)).getChildAt(1).performClick();
            Intent searchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity search = Robolectric.buildActivity(SearchPlaceActivity.class, searchIntent).setup().get();
            ((EditText) search.findViewById(R.id.editText)).setText(to);
            ListView list = search.findViewById(R.id.refineList);
            until(() -> list.getChildCount() > 0 && !(list.getItemAtPosition(0) instanceof String));
            if (!(list.getItemAtPosition(0) instanceof Place)) {
                throw new AssertionError("Nothing found for \"" + to + "\"");
            }
            list.getChildAt(0).performClick();
            Intent refineIntent = shadowOf(search).getNextStartedActivityForResult().intent;
            Activity refine = Robolectric.buildActivity(RefinePlaceActivity.class, refineIntent).setup().get();
            ((Header) refine.findViewById(R.id.header)).getRightButtonView().performClick();
            shadowOf(search).receiveResult(refineIntent, shadowOf(refine).getResultCode(), shadowOf(refine).getResultIntent());
            shadowOf(main).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            until(() -> journey.getEditState() == EditState.NEW_COMPLETE);
            AppRun.settle();
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
