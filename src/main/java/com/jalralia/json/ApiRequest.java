/*
 * Base for one API call: subclasses do the work in onExecute, and execute turns any exception into
 * an error on the returned response instead of throwing it.
 */
package com.jalralia.json;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.AbortableHttpRequest;

public abstract class ApiRequest<Response>
{
	private List<AbortableHttpRequest> requests;
	
	public ApiRequest()
	{
		requests = new ArrayList<AbortableHttpRequest>();
	}
	
	public void addRequest(AbortableHttpRequest request)
	{
		requests.add(request);
	}
	
	/**
	 * Aborts every registered HTTP request on a new thread, so the caller returns without waiting
	 * for the aborts.
	 */
	public void abort()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (AbortableHttpRequest request : requests)
				{
					request.abort();
				}
			}
		}).start();
	}

	public interface Executor<Response>
	{
		public ApiResponse<Response> execute();
	}

	abstract void onExecute(ApiResponse<Response> res) throws Exception;
	
	public final ApiResponse<Response> execute()
	{
		ApiResponse<Response> res = new ApiResponse<Response>();
		try
		{
			onExecute(res);
		}
		catch (Exception e)
		{
			res.setError(e);
		}			
		return res;
	}
}
