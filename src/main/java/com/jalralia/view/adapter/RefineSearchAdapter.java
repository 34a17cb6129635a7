/*
 * Feeds one list view in one of two modes. When a search-results array is set, the rows are those
 * results, or a single no-results row if the array is empty. Otherwise the rows are, in order: the
 * journey point being refined, the recent or category places, and then the popular categories.
 * Each section is styled as its own rounded group by its position within that section. A click
 * reads the row's tag and forwards a Place, the refine point's Place, or a category name to the
 * listener registered for that kind of row.
 */
package com.jalralia.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalralia.R;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.Place;
import com.jalralia.model.PopularPlaces;
import com.jalralia.model.UserSession;
import com.jalralia.view.widget.RefineAddressListItem;
import com.jalralia.view.widget.StringFormatters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RefineSearchAdapter extends BaseAdapter {

	/**
	 * Raw empty list shared by every instance and assigned to any section that should have no
	 * rows. Nothing here adds to it, and showSearchList copies recent places into a new list
	 * rather than reusing this one.
	 */
	private static final List blank = new ArrayList();
	
	public interface OnPlaceTypeClickedListener {
		void onPlaceTypeClicked(String placeType);
	}
	
	public interface OnPlaceClickedListener {
		void onPlaceClicked(Place place);
	}
	
	public interface OnRefineClickedListener {
		void onRefineClicked(Place place);
	}
	
	private Context context;
	
	/**
	 * Makes place rows use category bitmaps instead of the history icon. showPlaceTypeList sets it
	 * to true and showSearchList sets it to false.
	 */
	private boolean isPopularList;
	private PopularPlaces popularPlaces;
	private OnPlaceClickedListener onPlaceClickedListener;
	private OnRefineClickedListener onRefineClickedListener;
	private OnPlaceTypeClickedListener onPlaceTypeClickedListener;
	
	private List<JourneyPoint> refinePlaces = new ArrayList<JourneyPoint>();
	private List<Place> placesList = new ArrayList<Place>();

	private List<String> categories = new ArrayList<String>();
	/**
	 * When non-null, getCount, getItem and getView show only these results and ignore the three
	 * section lists.
	 */
	private Place[] searchResults;
	
	public RefineSearchAdapter(Context context) {
		this.context = context;
	}
	
	public void setOnPlaceTypeClickedListener(OnPlaceTypeClickedListener onPlaceTypeClickedListener) {
		this.onPlaceTypeClickedListener = onPlaceTypeClickedListener;
	}
	
	public void setOnPlaceClickedListener(OnPlaceClickedListener onPlaceClickedListener) {
		this.onPlaceClickedListener = onPlaceClickedListener;
	}	
	
	public void setOnRefineClickedListener(OnRefineClickedListener onRefineClickedListener) {
		this.onRefineClickedListener = onRefineClickedListener;
	}	
	
	/**
	 * Switches to one category's places: only placesList has rows, and the refine and category
	 * sections are emptied. A null popularPlaces gives an empty place list. searchResults keeps
	 * whatever value it had before.
	 */
	public void showPlaceTypeList(PopularPlaces popularPlaces, final String placeType) {
		isPopularList = true;
		this.popularPlaces = popularPlaces;
		
		placesList = popularPlaces == null ? blank :  popularPlaces.getCategoryPlaces(placeType);
		
		
		refinePlaces = blank;
		categories = blank;
		
	}
	
	public void showSearchList(JourneyPoint point, final PopularPlaces popularPlaces, UserSession user, Place[] searchResults) {
		isPopularList = false;
		
		JourneyPoint.AddressState state = point.getAddressState();
		
		// A point that is NOT_INITIALISED or FAILED gives an empty refine section. Any other state
		// shows one refine row.
		refinePlaces = (state == JourneyPoint.AddressState.NOT_INITIALISED ||
						state == JourneyPoint.AddressState.FAILED) ? blank : Arrays.asList(point);
		
		this.popularPlaces = popularPlaces;

		// When the session has no recent places, the previous contents of placesList are kept.
		// A new list is made, since placesList may be the shared blank or a category's own list.
		if (user.getRecentPlaces()!= null) {
			placesList = new ArrayList<Place>(user.getRecentPlaces());
		}
		
		this.searchResults = searchResults;
		
		// Categories come only from a non-null popularPlaces. This guarantees that
		// updateCategoriesView never runs with popularPlaces null.
		categories = popularPlaces == null ? blank : popularPlaces.getCategories();
		
		notifyDataSetChanged();
		
	}
	
	@Override
	public int getCount() {
		// Example: three search results give 3 rows, and an empty array gives 1, which is the
		// no-results row. With null results, 1 refine point, 4 places and 5 categories give 10
		// rows.
		return searchResults != null ?
				Math.max(1, searchResults.length) :
				refinePlaces.size() + placesList.size() + categories.size();
	}

	@Override
	public Object getItem(int position) {
		
		Object o;
		
		// Each earlier section's size is subtracted from the position. For example, with 1 refine
		// point and 4 places, position 6 becomes 5 and then 1, which is the second category. The
		// no-results row returns null.
		if(searchResults != null) {
			o = position < searchResults.length ? searchResults[position] : null;
		} else if (position < refinePlaces.size()){
			o = refinePlaces.get(position);
		} else {
			position -= refinePlaces.size();
			if (position < placesList.size()) {
				o = placesList.get(position);
			} else {
				position -= placesList.size();
				o = categories.get(position);
			}
		}
		
		return o;
	}

	@Override
	public long getItemId(int position) {
		// Ids are not distinct, because every row reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {


		// Recycled views are cast to RefineAddressListItem, the only type this adapter creates. A
		// null view gets a new item.
		RefineAddressListItem alItem = (RefineAddressListItem) view;
		if(alItem == null) {
			alItem = new RefineAddressListItem(context, null);
			view = alItem;
		}

		if(searchResults != null) {		
			if(position < searchResults.length) { // Show address list
				view = updatePlaceView(searchResults[position], position, searchResults.length, alItem, parent, false, true);
			} else { // Show no result found message
				alItem.setTitle(R.string.refine_searching_no_results_label);
				alItem.setSubTitle(R.string.refine_searching_no_results_sublabel);
				alItem.setOnClickListener(null);
				alItem.setIcon(R.drawable.icn_search_blue);
				// The no-results row counts as a one-row group, so it gets the fully rounded
				// background.
				setBackground(view, position, 1);			}
		} else {
			if (position < refinePlaces.size()){ // Update refine address
				view = updateRefineView(position, alItem, parent);
			} else {
				position -= refinePlaces.size();
				if(position < placesList.size()) { // Show history or popular places list
					// Here the position is relative to placesList, so the row's top, middle or
					// bottom styling follows that section alone.
					view = updatePlaceView(placesList.get(position), position, placesList.size(), alItem, parent, isPopularList, false);
				} else { // Show popular list categories				
					position -= placesList.size();
					view = updateCategoriesView(position, alItem, parent);
				}
			}		
		}
		
		return view;
	}

	/**
	 * Every state except FOUND shows the searching labels. The tag holds the whole JourneyPoint,
	 * so the click handler can check its state again when the row is clicked.
	 */
	public View updateRefineView(int position, RefineAddressListItem view,	ViewGroup parent) {
		
		JourneyPoint point = refinePlaces.get(position);
		if(point.getAddressState() != JourneyPoint.AddressState.FOUND) {
			view.setTitle(R.string.refine_searching_address_label);
			view.setSubTitle(R.string.refine_searching_address_sublabel);
		} else {
			Place place = refinePlaces.get(position).getPlace();
			view.setTitle(StringFormatters.formatAddressLine(place));
			view.setSubTitle(StringFormatters.formatAreaLine(place));
		}
		
		view.setIcon(R.drawable.icn_refine);		
		view.setTag(refinePlaces.get(position));
		view.setOnClickListener(refineClickListener);
		setBackground(view, position, refinePlaces.size());
		
		return view;
	}


	/**
	 * The parameter isPopularList shadows the field: getView passes the field for section rows and
	 * false for search rows. Popular rows look up category bitmaps in popularPlaces, which a null
	 * popularPlaces never reaches because showPlaceTypeList then leaves the place list empty.
	 */
	public View updatePlaceView(Place place,
			                    int position,
			                    int listSize,
			                    RefineAddressListItem view,
			                    ViewGroup parent, boolean isPopularList, boolean isSearch) {
		view.setTitle(StringFormatters.formatAddressLine(place));
		view.setSubTitle(StringFormatters.formatAreaLine(place));
		view.setTag(place);
		if(isPopularList) {
			view.setIcon(popularPlaces.getBitmap(place.getPlaceType()));
		} else {
			if(isSearch) {
				view.setIcon(R.drawable.icn_search_blue);
			} else {
			    view.setIcon(R.drawable.icn_history);
			}
		}
		view.setOnClickListener(placeClickListener);
		setBackground(view, position, listSize);
		return view;
	}

	/**
	 * The category string is the tag passed to the place-type listener and also the key for its
	 * label and icon in popularPlaces.
	 */
	public View updateCategoriesView(int position, RefineAddressListItem view, ViewGroup parent) {
		view.setTitle(popularPlaces.getString(categories.get(position)));
		view.setTag(categories.get(position));
		view.setSubTitle(null);
		view.setIcon(popularPlaces.getBitmap(categories.get(position)));
		view.setOnClickListener(placeTypeClickListener);
		setBackground(view, position, categories.size());
		return view;
	}
	
	/**
	 * Positions are relative to their own section. A one-row section gets the all-round outline,
	 * and a section of size 3 gets top, middle and bottom in turn.
	 */
	private void setBackground(View view, int position, int size) {
		if(position == 0 && position == (size - 1)) {
        	view.setBackgroundResource(R.drawable.listview_outline_field_white_states);
        } else if(position == 0) {
        	view.setBackgroundResource(R.drawable.listview_outline_field_top_states);
        } else if(position == (size - 1)) {
        	view.setBackgroundResource(R.drawable.listview_outline_field_bottom_states);
        } else {
        	view.setBackgroundResource(R.drawable.listview_outline_field_middle_states);
        }
		
	}

	/**
	 * Each listener casts the tag set by its matching update method, so a change to the tag's type
	 * there must be matched here. If no listener is registered, the click does nothing.
	 */
	private View.OnClickListener placeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (onPlaceClickedListener != null) {
				onPlaceClickedListener.onPlaceClicked((Place)view.getTag());
			}
		}
	};
	
	private View.OnClickListener refineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (onRefineClickedListener != null) {
				JourneyPoint point = (JourneyPoint) view.getTag();
				// A refine row that is still searching passes nothing on, because only FOUND
				// points reach the listener.
				if(point.getAddressState() == JourneyPoint.AddressState.FOUND) { 
					onRefineClickedListener.onRefineClicked(point.getPlace());
				}
			}
		}
	};	
	
	
	private View.OnClickListener placeTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (onPlaceTypeClickedListener != null) {
				onPlaceTypeClickedListener.onPlaceTypeClicked((String)view.getTag());
			}
		}
	};
}
