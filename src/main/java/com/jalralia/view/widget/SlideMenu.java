/*
 * A sliding menu that keeps one ScreenView per menu item, keyed by the id of that item's view.
 * putView registers a screen and wires the item's click, and showScreen swaps the content area to
 * a screen and marks its item selected. The forward methods pass activity lifecycle and location
 * events to every registered screen in ascending key order, whether or not that screen is showing.
 */
package com.jalralia.view.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.jalralia.R;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;
import com.jalralia.view.slidemenu.StaticSlidingMenu;

public class SlideMenu extends StaticSlidingMenu {

	private SparseArray<ScreenView> views = new SparseArray<ScreenView>();
	/**
	 * Id of the screen now in the content area, or -1 before the first showScreen call.
	 */
	private int currentScreenId = -1;

    public SlideMenu(Activity activity) {
		super(activity);
        setMenu(R.layout.wgt_sliding_menu);
	}

    public void setViewVisibility(int menuItemId, int visibility) {
        findViewById(menuItemId).setVisibility(visibility);
    }

	public void putView(final int id, final ScreenView screenView, boolean showUpdatesOnly, UserSession userSession, PassengerApi api) {
		views.put(id, screenView);
		View view = findViewById(id);
		// Tapping another item switches screens; tapping the item already shown opens or closes
		// the menu instead.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentScreenId != id) {
					showScreen(id);
				} else {
					toggle();
				}
			}
		});
		screenView.setSlideMenu(this);
		// Registering again under the id already on screen puts the new screen into the content
		// area at once.
		if (currentScreenId == id) {
			setContent(views.get(id));
		}
	}

	public void forwardActivityResult(int reqCode, int resCode, Intent data) {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onActivityResult(reqCode, resCode, data);
        }
    }

	public void forwardOnLocationUpdate(Location lastUpdate, Location lastKnown) {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onLocationUpdate(lastUpdate, lastKnown);
        }
    }

	public void forwardOnCreate(Bundle savedInstanceState) {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onCreate(savedInstanceState);
        }
    }

	public void forwardOnPause() {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onPause();
        }
    }

	public void forwardOnResume() {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onResume();
        }
    }

	public void forwardOnDestroy() {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onDestroy();
        }
    }

	public void forwardOnSaveInstanceState(Bundle bundle) {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onSaveInstanceState(bundle);
        }
    }

	public void forwardOnLowMemory() {
        for (int i = 0; i < views.size(); i++) {
            ScreenView view = views.get(views.keyAt(i));
            view.onLowMemory();
        }
    }

	/**
	 * menuId must already be registered through putView, since its screen is fetched from views.
	 * Passing the current id does nothing, so onShow runs only when the screen actually changes.
	 * The earlier item is deselected before the new one is selected.
	 */
	public void showScreen(int menuId) {
		if (currentScreenId != -1 && currentScreenId != menuId) {
			findViewById(currentScreenId).setSelected(false);
		}
		if (currentScreenId != menuId) {
			currentScreenId = menuId;
			findViewById(menuId).setSelected(true);
			setContent(views.get(menuId));
			views.get(menuId).onShow();
		}
	}
}
