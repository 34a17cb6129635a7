/*
 * Lets the user type a place query for the journey's editable point. Each text change cancels the
 * running search and starts a SearchTask that merges geocode results from the API (passed the map
 * centre from the "latlng" extra) with matches from popular places. RefineSearchAdapter shows
 * either the default list or those results. Tapping a place or its refine action opens
 * RefinePlaceActivity, and tapping a category opens SearchPopularActivity; a RESULT_OK from either
 * is passed back with its data and closes this screen. The activity observes the editing point so
 * the list refreshes when that point changes.
 */
package com.jalralia.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.Journey;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.Place;
import com.jalralia.model.PopularPlaces;
import com.jalralia.model.UserSession;
import com.jalralia.view.adapter.RefineSearchAdapter;
import com.jalralia.view.widget.SoftKeyboardUtil;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchPlaceActivity extends BaseActivity implements RefineSearchAdapter.OnPlaceClickedListener, RefineSearchAdapter.OnRefineClickedListener, RefineSearchAdapter.OnPlaceTypeClickedListener, Observer, TextWatcher {

	public static final int SEARCH_POPULAR = 2001;
	public static final int REFINE_SEARCH = 2001;

	private PassengerApi api;
	private JourneyPoint editingPoint;

	private RefineSearchAdapter adapter;
	/**
	 * Null means no active query, which is how the adapter is asked for the default list.
	 */
	private Place[] searchResults;
	private PopularPlaces popularPlaces;
	private UserSession user;
	private Journey journey;
	
	private EditText editText;
	/**
	 * The in-flight search, kept so the next keystroke can cancel it.
	 */
	private SearchTask task;
	
	/**
	 * Comes from the "latlng" extra and may be null if the caller omits it; it is only read by
	 * SearchTask when the user types.
	 */
	private LatLng mapCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_places);

		BouncePassenger bounce = (BouncePassenger) getApplication();
		this.api = bounce.getPassengerApi();
		this.journey = bounce.getJourney();
		// If the journey or its editable point is null, the NullPointerException is caught and
		// finish() is called. onCreate still runs to the end with editingPoint null, which is why
		// onDestroy checks for null.
		try {
			this.editingPoint = this.journey.getEditablePoint();
			this.editingPoint.addObserver(this);
		} catch (NullPointerException e) {
			this.finish();
		}
		this.popularPlaces = bounce.getPopularPlaces();
		this.user = bounce.getSession();

		ListView searchedListView = (ListView) findViewById(R.id.refineList);
		
		adapter = new RefineSearchAdapter(this);
		adapter.setOnPlaceClickedListener(this);
		adapter.setOnPlaceTypeClickedListener(this);
		adapter.setOnRefineClickedListener(this);

		View delete = findViewById(R.id.deleteIcon);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText(null);
			}
		});

		View cancel = findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// First render with searchResults still null, showing the default list.
		adapter.showSearchList(this.editingPoint, this.popularPlaces, this.user, this.searchResults);
		searchedListView.setAdapter(adapter);

		this.editText = (EditText) findViewById(R.id.editText);
		this.editText.addTextChangedListener(this);

		mapCenter = getIntent().getParcelableExtra("latlng");
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (this.task != null) {
			// Cancelling an AsyncTask suppresses its onPostExecute, so a slower earlier search
			// cannot overwrite results for newer text.
			this.task.cancel(true);
		}
		// Emptied text clears the results and restores the default list without a network call.
		if (s.length() == 0) {
			this.searchResults = null;
			adapter.showSearchList(this.editingPoint, this.popularPlaces, this.user, this.searchResults);
		} else {
			this.task = new SearchTask(api);
			this.task.execute(s.toString());
		}
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Forwards the chosen place's data to this activity's caller and closes the search screen.
		if (reqCode == REFINE_SEARCH && resCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
		if (reqCode == SEARCH_POPULAR && resCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (editingPoint != null) {
			// Removes the observer added in onCreate so the editing point stops calling back into
			// a destroyed activity.
			editingPoint.deleteObserver(this);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Observable may notify from any thread, so the adapter refresh is posted to the UI
		// thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onPlaceClicked(Place place) {
		Intent intent = new Intent(SearchPlaceActivity.this, RefinePlaceActivity.class);
		intent.putExtra("place", place);
		startActivityForResult(intent, REFINE_SEARCH);
	}

	@Override
	public void onPlaceTypeClicked(String placeType) {
		Intent intent = new Intent(this, SearchPopularActivity.class);
		intent.putExtra("category", placeType);
		startActivityForResult(intent, SEARCH_POPULAR);
	}
	
	@Override
	public void onRefineClicked(Place place) {
		Intent intent = new Intent(this, RefinePlaceActivity.class);
		intent.putExtra("place", place);
		startActivityForResult(intent, REFINE_SEARCH);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    SoftKeyboardUtil.close(this);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Logs when the garbage collector finalizes this instance, which helps spot leaked
		// activities.
		Log.i("FIN", "FINALIZE CLASS " + getClass() + " " + this);
	}

	/**
	 * Runs both lookups off the main thread and returns geocode matches first, then popular-place
	 * matches.
	 */
	private class SearchTask extends AsyncTask<String, Void, List<Place>> {

		private PassengerApi api;

		public SearchTask(PassengerApi api) {
			this.api = api;
		}

		@Override
		protected List<Place> doInBackground(String... params) {
			List<Place> results = new ArrayList<Place>();
			// The geocode request executes synchronously here, which is acceptable because this
			// runs on the background thread.
			ApiRequest<Place[]> request = api.newGeoCodeReq(SearchPlaceActivity.this, params[0], mapCenter);
			ApiResponse<Place[]> googleLookUp = request.execute();
			Place[] googleResults = googleLookUp.getResponseObject();
			// A null response object, for example from a failed request, is skipped so popular
			// matches can still be returned.
			if (googleResults != null) {
				results.addAll(Arrays.asList(googleResults));
			}
			
			// A failure in the popular-place search is printed and swallowed, leaving only the
			// geocode entries.
			try {
				List<Place> popularLookUp = popularPlaces.search(params[0]);
				results.addAll(popularLookUp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return results;
		}

		@Override
		protected void onPostExecute(List<Place> result) {
			// An empty list becomes an empty array, not null, which differs from the cleared state
			// set in afterTextChanged.
			searchResults = result.toArray(new Place[0]);
			adapter.showSearchList(editingPoint, popularPlaces, user, searchResults);
		}
	}
}
