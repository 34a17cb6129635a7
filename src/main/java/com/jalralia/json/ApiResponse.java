/*
 * Result wrapper for an API call, carrying the server code, the parsed object, any error and its
 * message, and a server time offset.
 */
package com.jalralia.json;

import android.util.Log;

import org.apache.http.HttpStatus;

public class ApiResponse<T>
{
	/**
	 * Starts at 200, so a response with no code set counts as a success unless an error is
	 * recorded.
	 */
	private int code = HttpStatus.SC_OK;
	private T responseObject;
	private Throwable error;
	private String errorMessage;
	private long serverTimeOffset;

	public T getResponseObject()
	{
		return responseObject;
	}

	public void setResponseObject(T responseObject)
	{
		this.responseObject = responseObject;
	}

	public int getServerCode()
	{
		return code;
	}

	public void setServerTimeOffset(long serverTimeOffset)
	{
		this.serverTimeOffset = serverTimeOffset;
	}

	public long getServerTimeOffset()
	{
		return serverTimeOffset;
	}

	public void setServerCode(int code)
	{
		this.code = code;
	}

	public void setErrorMessage(String message)
	{
		this.errorMessage = message;
		if (this.errorMessage != null)
		{
			this.errorMessage = this.errorMessage.replace('\n', ' ');
		}
	}

	public String getErrorMessage()
	{
		// With no message set, it falls back to the code, e.g. "Server code: 404".
		return errorMessage == null ? "Server code: " + code : errorMessage;
	}

	public void setError(Throwable error)
	{
		Log.i("API", "Error " + error.getClass() + " " + error.getLocalizedMessage());

		// A message set earlier is kept; the exception's text is used only when none exists.
		if (errorMessage == null)
		{
			setErrorMessage(error.getLocalizedMessage());
		}
		this.error = error;
	}

	public Throwable getError()
	{
		return this.error;
	}

	public boolean hasError()
	{
		return error != null || code < 200 || code > 299;
	}
}
