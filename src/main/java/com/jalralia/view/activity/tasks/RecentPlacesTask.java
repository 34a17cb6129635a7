/*
 * Requests the user's recent places through the passenger API and, if the response has no error,
 * stores the returned list in the user session given at construction; a failed request leaves the
 * session's recent places as they were.
 */
package com.jalralia.view.activity.tasks;

import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.Place;
import com.jalralia.model.UserSession;

import java.util.List;

public class RecentPlacesTask extends ApiTask<Void, List<Place>> {

	private UserSession userSession;
	
	public RecentPlacesTask(UserSession userSession) {
		this.userSession = userSession;
	}
	
	@Override
	protected ApiRequest<List<Place>> getRequest(PassengerApi api, Void... params) {
		return api.newRecentPlacesReq();
	}
	
	@Override
	protected void onPostExecute(ApiResponse<List<Place>> result, Void... params) {
		if (!result.hasError()){
			userSession.setRecentPlaces(result.getResponseObject());
		}
	}
}
