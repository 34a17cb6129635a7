/*
 * Declares the app's custom maps-receive permission name as a string constant.
 */
package com.jalralia;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.jalralia.permission.MAPS_RECEIVE";
	}
}
