/*
 * Fetches the account details through the passenger API's get-account request and, when the
 * response has no error, stores the returned object in the user session given at construction; a
 * failed request leaves the session unchanged.
 */
package com.jalralia.view.activity.tasks;

import com.jalralia.json.AccountData;
import com.jalralia.json.ApiRequest;
import com.jalralia.json.ApiResponse;
import com.jalralia.json.ApiTask;
import com.jalralia.json.PassengerApi;
import com.jalralia.model.UserSession;

public class LoadAccountDetailsTask extends ApiTask<Void, AccountData> {

	private UserSession userSession;
	
	public LoadAccountDetailsTask(UserSession userSession) {
		this.userSession = userSession;
	}
	
	@Override
	protected ApiRequest<AccountData> getRequest(PassengerApi api,
			Void... params) {
		return api.newGetAccountReq();
	}

	@Override
	protected void onPostExecute(ApiResponse<AccountData> result,
			Void... params) {
		if (!result.hasError()) {
			userSession.setAccountDetails(result.getResponseObject());
		}
	}

}
