/*
 * Base frame for a screen shown inside SlideMenu. The menu links itself through setSlideMenu when
 * the screen is registered, and later calls the empty lifecycle hooks, which subclasses override
 * to react to activity events, location updates and being shown.
 */
package com.jalralia.view.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class ScreenView extends FrameLayout {

    private SlideMenu slideMenu;
    private boolean isWrappedActivity;
    private Activity activity;

    public ScreenView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setWrappedActivity(boolean isWrappedActivity) {
        this.isWrappedActivity = isWrappedActivity;
    }

    public boolean isWrappedActivity() {
        return isWrappedActivity;
    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {}
    public void onLocationUpdate(Location lastUpdate, Location lastKnown) {}
    public void onCreate(Bundle savedInstanceState) {}
    public void onPause() {}
    public void onResume() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle bundle) {}
    public void onLowMemory() {}
    public void onShow() {}

    /**
     * Clears any earlier content before inflating, so calling it again swaps the layout rather
     * than stacking it.
     */
    public void setContentView(int xmlResourceId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(xmlResourceId, this);
    }

    public void setSlideMenu(SlideMenu slideMenu) {
        this.slideMenu = slideMenu;
    }

    /**
     * Needs setSlideMenu to have run first; SlideMenu.putView does this.
     */
    protected void toggleMenu() {
        slideMenu.toggle();
    }

}
