/*
 * Builds the popular-places request by passing the PopularPlaces object given at construction to
 * the passenger API; once the task completes, the response is ignored whether or not it carries an
 * error.
 */
package com.jalralia.view.activity.tasks;

import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.PopularPlaces;

public class PopularPlacesTask extends ApiTask<Void, Void> {

	private PopularPlaces places;
	
	public PopularPlacesTask(PopularPlaces places) {
		this.places = places;
	}
	
	@Override
	protected ApiRequest<Void> getRequest(PassengerApi api, Void... params) {
		return api.newPopularPlacesReq(places);
	}

	@Override
	protected void onPostExecute(ApiResponse<Void> result, Void... params) {
	}

}
