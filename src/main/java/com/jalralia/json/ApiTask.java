/*
 * AsyncTask that runs one ApiRequest in the background: execute(api, params) stores the client and
 * params, doInBackground builds the request through getRequest and runs it, and the stored params
 * are passed to the onPreExecute and onPostExecute hooks.
 */
package com.jalralia.json;

import android.os.AsyncTask;

import com.jalralia.model.JobStatus;

public abstract class ApiTask<Params, Response> extends AsyncTask<Params, JobStatus, ApiResponse<Response>>
{
	private PassengerApi api;
	private ApiRequest<Response> request;
	private Params[] params;

	public void execute(PassengerApi api, Params... params)
	{
		this.api = api;
		this.params = params;
		super.execute(params);
	}
	
	protected abstract ApiRequest<Response> getRequest(PassengerApi api, Params... params);
	
	public PassengerApi getApi()
	{
		return api;
	}
	
	@Override
	protected void onPreExecute()
	{
		onPreExecute(params);
	}
	
	protected void onPreExecute(Params... params)
	{

	}
	
	@Override
	protected final void onPostExecute(ApiResponse<Response> result)
	{
		onPostExecute(result, params);
	}
	
	protected void onPostExecute(ApiResponse<Response> result, Params... params)
	{
		
	}

	@Override
	protected final ApiResponse<Response> doInBackground(Params... params)
	{		
		// Starting the task through the plain AsyncTask execute leaves api null, so it fails here.
		if (api == null)
		{
			throw new IllegalStateException("Call execute(PassengerApi api, Params... params)");
		}
		
		request = getRequest(api, params);
		return request.execute();
	}
	
	@Override
	protected void onCancelled(ApiResponse<Response> result)
	{
		super.onCancelled(result);
		// Null when the task is cancelled before doInBackground has built the request.
		if (request != null)
		{
			request.abort();
		}
	}
}
