/*
 * Callback interface with one hook for an unauthorized API response.
 */
package com.jalralia.json;

public interface ApiUnauthorizedListener
{
	public void onUnauthorizedResponse();
}
