/*
 * Part of the stand-in, running on this machine, for the passenger backend and the directions
 * service (see PassengerBackend): road distances and drive times estimated from great-circle
 * distances, Google's encoded polyline format, and the HMAC-SHA1 URL signature of the directions
 * requests.
 */
package com.jalralia.host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Geo
{
	/** Roads are this much longer than the great circle. */
	static final double ROAD_FACTOR = 1.3;
	/** 25 km/h, in metres per second. */
	static final double SPEED = 25 / 3.6;
	private static final double EARTH_RADIUS = 6371008.8;

	private Geo()
	{
	}

	/** Great-circle (haversine) distance in metres between two {lat, lng} points. */
	static double metres(double[] a, double[] b)
	{
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static int roadMetres(double[] a, double[] b)
	{
		return (int) Math.round(metres(a, b) * ROAD_FACTOR);
	}

	/** Road metres along the points from index 'from' to the end. */
	static int roadMetres(List<double[]> points, int from)
	{
		int total = 0;
		for (int i = Math.max(from, 0) + 1; i < points.size(); i++)
		{
			total += roadMetres(points.get(i - 1), points.get(i));
		}
		return total;
	}

	static int seconds(int roadMetres)
	{
		return (int) Math.round(roadMetres / SPEED);
	}

	/** The point the given fraction of the way from 'from' to 'to'. */
	static double[] towards(double[] from, double[] to, double fraction)
	{
		return new double[] { from[0] + (to[0] - from[0]) * fraction, from[1] + (to[1] - from[1]) * fraction };
	}

	/** Google's encoded polyline (1e-5 degree precision, zig-zag, 5-bit chunks + 63). */
	static String polyline(List<double[]> points)
	{
		StringBuilder out = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] p : points)
		{
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			encode(out, lat - lastLat);
			encode(out, lng - lastLng);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encode(StringBuilder out, long value)
	{
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20)
		{
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	/** A key as Google hands it out: Base64 in either alphabet, padding optional. */
	static byte[] decodeKey(String key)
	{
		String k = key.trim().replace('-', '+').replace('_', '/').replace("=", "");
		while (k.length() % 4 != 0)
		{
			k += "=";
		}
		return Base64.getMimeDecoder().decode(k);
	}

	/** HMAC-SHA1 of the text, as URL-safe Base64 without padding. */
	static String sign(byte[] key, String text)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] sig = mac.doFinal(text.getBytes(StandardCharsets.ISO_8859_1));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
