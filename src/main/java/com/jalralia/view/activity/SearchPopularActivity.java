/*
 * Lists the popular places in one category named by the "category" extra, with the header title
 * taken from PopularPlaces.getString for that category. Tapping a place returns it as the "place"
 * extra with RESULT_OK and closes the screen; SearchPlaceActivity forwards that result to its own
 * caller.
 */
package com.jalralia.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.jalralia.BouncePassenger;
import com.jalralia.R;
import com.jalralia.model.Place;
import com.jalralia.model.PopularPlaces;
import com.jalralia.view.adapter.RefineSearchAdapter;
import com.jalralia.view.widget.Header;
import com.jalralia.view.widget.SoftKeyboardUtil;

public class SearchPopularActivity extends BaseActivity implements RefineSearchAdapter.OnPlaceClickedListener {

	private RefineSearchAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same category key drives both the header text and the list contents.
		String category = this.getIntent().getStringExtra("category");
		
		setContentView(R.layout.activity_search_popular);

		BouncePassenger bounce = (BouncePassenger) getApplication();
		PopularPlaces poplaces = bounce.getPopularPlaces();
		
		Header header = (Header) findViewById(R.id.header);
		header.setHeaderText(poplaces.getString(category));
		
		ListView listView = (ListView) findViewById(R.id.popularList);
		adapter = new RefineSearchAdapter(this);
		adapter.setOnPlaceClickedListener(this);
		adapter.showPlaceTypeList(poplaces, category);
		listView.setAdapter(adapter);
	}

	@Override
	public void onPlaceClicked(Place place) {
		Intent data = new Intent();
		data.putExtra("place", place);
		// The result carries only the place; the calling screen decides what to do with it.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    SoftKeyboardUtil.close(this);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Logs finalization of this instance, which helps trace when the activity is garbage
		// collected.
		Log.i("FIN", "FINALIZE CLASS " + getClass() + " " + this);
	}
}
