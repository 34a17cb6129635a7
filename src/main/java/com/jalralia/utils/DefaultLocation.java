/*
 * Fixed fallback coordinates, kept as public static floats that any code can reassign.
 */
package com.jalralia.utils;

public class DefaultLocation {
	
	public static float LATITUDE = (float) 51.500755;
	public static float LONGITUDE = (float) -0.124661;

}
