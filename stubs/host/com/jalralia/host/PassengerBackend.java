/*
 * Stand-in, running on this machine, for the servers the passenger app talks to: the passenger
 * backend (url_driver and url_priceplace, each + "/v1") and the Google directions service
 * (url_directions). One JDK HttpServer on 127.0.0.1, port 8089 by default, keeps everything in
 * memory (BackendState). Jobs are not dispatched to real drivers: a booked job moves one status
 * along a fixed sequence per poll of passenger/job/current. Run alone (from the project root):
 *   mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java
 *     -Dexec.mainClass=com.jalralia.host.PassengerBackend -Dexec.classpathScope=test
 *     [-Dexec.args="finding_drivers,driver_allocated,cancelled_by_driver"]
 */
package com.jalralia.host;

import com.jalralia.host.BackendState.Account;
import com.jalralia.host.BackendState.Driver;
import com.jalralia.host.BackendState.Fail;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerBackend
{
	public static final int DEFAULT_PORT = 8089;
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final Pattern CODE = Pattern.compile("passenger/(voucher|referral)/(.+)");
	private static final Pattern IMAGE = Pattern.compile("static/(icons/(\\w+)|drivers/(\\w+)/(photo|thumb|vehicle))\\.png");
	private static final Object NOT_MODIFIED = new Object();

	private final BackendState state;
	private final byte[] directionsKey;
	private final HttpServer server;
	private final ExecutorService executor;
	/** Last-Modified of the fixed data (pois, addresses, images): the start, in whole seconds. */
	private final long started = System.currentTimeMillis() / 1000 * 1000;

	/** Starts on 127.0.0.1:port, with the directions key read from src/main/res/values/strings.xml. */
	public PassengerBackend(int port, String... statusSequence) throws IOException
	{
		this(port, readDirectionsKey(new File("src/main/res/values/strings.xml")), statusSequence);
	}

	/** Starts on 127.0.0.1:port; directionsKey is the decoded HMAC key. */
	public PassengerBackend(int port, byte[] directionsKey, String... statusSequence) throws IOException
	{
		this.state = new BackendState(statusSequence);
		this.directionsKey = directionsKey.clone();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(8, r ->
		{
			Thread t = new Thread(r, "PassengerBackend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	public static PassengerBackend start(String... statusSequence) throws IOException
	{
		return new PassengerBackend(DEFAULT_PORT, statusSequence);
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<String> statusSequence()
	{
		return state.sequence();
	}

	/** The statuses that jobs booked from now on walk through, one per poll; jobs already booked keep theirs. */
	public void setStatusSequence(String... statusSequence)
	{
		state.setSequence(statusSequence);
	}

	// ---- operator methods: what a person at the taxi firm, or the user's phone, would see ----

	/** A password account with a card registered (digits 4242), ready to book; returns its id. */
	public String createAccount(String name, String email, String mobile, String password)
	{
		return state.createAccount(name, email, mobile, password);
	}

	/** POST passenger/job then answers 403 for this account. */
	public void blockAccount(String email)
	{
		state.blockAccount(email);
	}

	public void setBalance(String email, int pence)
	{
		state.setBalance(email, pence);
	}

	/** The account has no card on file, as after a sign-up whose card step was cancelled. */
	public void removeCard(String email)
	{
		state.removeCard(email);
	}

	/**
	 * What appconfig/autodispatch answers from now on (default 1800, 120, 2): the longest pick-up
	 * ETA and driver search in seconds, and the booking screen's poll interval in seconds.
	 */
	public void setAutodispatch(int maxPickupEtaSecs, int findDriverTimeoutSecs, double updateSpeedSecs)
	{
		state.setAutodispatch(maxPickupEtaSecs, findDriverTimeoutSecs, updateSpeedSecs);
	}

	/** The SMS code last issued by passenger/validation for this mobile (null if none). */
	public String validationCode(String mobile)
	{
		return state.validationCode(mobile);
	}

	/** The code last issued by GET passenger/account/forgotPassword for this account. */
	public String resetCode(String email)
	{
		return state.resetCode(email);
	}

	/** The account with that e-mail as GET passenger/account answers it (name, mobile, balance, card...). */
	public JSONObject account(String email) throws JSONException
	{
		return state.account(email);
	}

	/**
	 * The account's last job as the firm sees it (jobId, status, places, quote, totalCost, rating,
	 * driverId and the texts sent to its driver), or null.
	 */
	public JSONObject lastJob(String email) throws JSONException
	{
		return state.lastJob(email);
	}

	public static void main(String[] args) throws Exception
	{
		int port = DEFAULT_PORT;
		List<String> sequence = new ArrayList<String>();
		for (String arg : args)
		{
			for (String part : arg.split("[,\\s]+"))
			{
				if (part.matches("\\d+"))
				{
					port = Integer.parseInt(part);
				}
				else if (!part.isEmpty())
				{
					sequence.add(part);
				}
			}
		}
		final PassengerBackend backend = new PassengerBackend(port, sequence.toArray(new String[0]));
		Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
		System.out.println("[PassengerBackend] listening on " + backend.url() + ", job statuses "
				+ backend.statusSequence());
		new CountDownLatch(1).await();
	}

	static byte[] readDirectionsKey(File strings) throws IOException
	{
		if (!strings.isFile())
		{
			throw new IOException(strings.getAbsolutePath() + " not found: run from the project root or pass the key");
		}
		String xml = new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("name=\"google_directions_signature\"[^>]*>([^<]*)<").matcher(xml);
		if (!m.find())
		{
			throw new IOException("No google_directions_signature in " + strings);
		}
		return Geo.decodeKey(m.group(1));
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String[] parts = ex.getRequestURI().getPath().replaceFirst("^/+", "").split("/", 3);
			String method = ex.getRequestMethod();
			Object body;
			if (ex.getRequestURI().getPath().equals("/maps/api/directions/json"))
			{
				body = directions(ex);
			}
			else if (parts.length == 3 && parts[0].equals("priceplace"))
			{
				body = pricePlace(ex, method, parts[2], "http://" + host(ex) + "/" + parts[0] + "/" + parts[1]);
			}
			else if (parts.length == 3 && parts[0].equals("driver"))
			{
				body = driver(ex, method, parts[2], "http://" + host(ex) + "/priceplace/" + parts[1]);
			}
			else
			{
				throw new Fail(404, "Not found");
			}
			send(ex, 200, body);
		}
		catch (Fail f)
		{
			send(ex, f.code, f.getMessage());
		}
		catch (JSONException e)
		{
			send(ex, 400, "Malformed request: " + e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "Server error");
		}
		finally
		{
			ex.close();
		}
	}

	private Object pricePlace(HttpExchange ex, String method, String path, String base) throws Exception
	{
		switch (method + " " + path)
		{
		case "POST price/quote":
		case "POST price/quote/black":
			return new JSONObject().put("quote",
					BackendState.quote(BackendState.points(body(ex).optJSONArray("places")), path.endsWith("black")));
		case "GET static/pois.json":
			JSONArray pois = new JSONArray();
			for (String line : BackendState.POI_TYPES)
			{
				String[] f = line.split("\\|");
				pois.put(new JSONObject().put("placeIcon", base + "/static/icons/" + f[0] + ".png").put("placeType", f[0])
						.put("placeDisplayName", f[1]));
			}
			return unlessNotModified(ex, pois);
		case "GET place/addresses":
			return unlessNotModified(ex, BackendState.addresses());
		default:
			Matcher m = IMAGE.matcher(path);
			if (method.equals("GET") && m.matches())
			{
				return unlessNotModified(ex, image(m));
			}
			throw new Fail(404, "Not found");
		}
	}

	private Object driver(HttpExchange ex, String method, String path, String imageBase) throws Exception
	{
		BackendState s = state;
		switch (method + " " + path)
		{
		case "GET appconfig/autodispatch":
			return s.autodispatch();
		case "GET passenger/eta":
			Map<String, String> q = query(ex);
			try
			{
				return s.eta(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
			}
			catch (RuntimeException e)
			{
				throw new Fail(400, "lat and lng are required numbers");
			}
		case "POST passenger/validation":
			return s.validation(session(ex), body(ex));
		case "POST passenger/account":
			return loggedIn(ex, s.validateAccount(session(ex), body(ex)));
		case "POST passenger/login":
			return loggedIn(ex, s.login(body(ex)));
		case "GET passenger/account/forgotPassword":
			return s.forgotPassword(query(ex).get("email"), query(ex).get("phone"));
		case "POST passenger/account/forgotPassword":
			return s.resetPassword(body(ex));
		case "GET passenger/account":
			return s.accountJson(need(ex));
		case "PUT passenger/account":
			return s.updateAccount(need(ex), body(ex));
		case "POST passenger/check_password":
			return s.checkPassword(need(ex), body(ex));
		case "POST passenger/card":
			return s.accountJson(s.registerCard(need(ex), body(ex)));
		case "GET passenger/referral":
			return s.referralCode(need(ex));
		case "GET passenger/recent_places":
			return s.recentPlaces(need(ex));
		case "POST passenger/job":
			return s.createJob(need(ex), body(ex));
		case "GET passenger/job/current":
			return s.pollJob(need(ex));
		case "PUT passenger/job/current":
			return s.rate(need(ex), body(ex));
		case "GET passenger/job/current/driver":
			return s.jobDriver(need(ex), imageBase);
		case "POST passenger/job/current/update":
			return s.updateJob(need(ex), body(ex));
		case "POST passenger/job/current/cancel":
			return s.cancel(need(ex));
		case "POST passenger/messages":
			return s.messages(need(ex), body(ex));
		default:
			Matcher m = CODE.matcher(path);
			if (m.matches() && method.equals("GET"))
			{
				return s.checkCode(m.group(1), m.group(2));
			}
			if (m.matches() && method.equals("POST"))
			{
				return s.redeem(need(ex), m.group(1), m.group(2));
			}
			throw new Fail(404, "Not found");
		}
	}

	/** Google's answer for origin, waypoints (repeated or |-joined) and destination, once the signature checks. */
	private Object directions(HttpExchange ex) throws JSONException
	{
		String raw = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		StringBuilder unsigned = new StringBuilder();
		String signature = null;
		List<double[]> stops = new ArrayList<double[]>();
		double[] origin = null;
		double[] destination = null;
		for (String pair : raw.split("&"))
		{
			if (pair.startsWith("signature="))
			{
				signature = signature == null ? pair.substring(10).replace("=", "") : signature;
				continue;
			}
			unsigned.append(unsigned.length() == 0 ? "" : "&").append(pair);
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			for (String value : (eq < 0 ? "" : decode(pair.substring(eq + 1))).split("\\|"))
			{
				double[] point = latLng(value.replaceFirst("^via:", ""));
				origin = name.equals("origin") && point != null ? point : origin;
				destination = name.equals("destination") && point != null ? point : destination;
				if (name.equals("waypoints") && point != null)
				{
					stops.add(point);
				}
			}
		}
		String signed = ex.getRequestURI().getRawPath() + "?" + unsigned;
		if (signature == null || !signature.equals(Geo.sign(directionsKey, signed)))
		{
			throw new Fail(403, "The request signature is invalid for this URL");
		}
		if (origin == null || destination == null)
		{
			return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray())
					.put("error_message", "origin and destination are required");
		}
		stops.add(0, origin);
		stops.add(destination);
		JSONArray legs = new JSONArray();
		List<double[]> line = new ArrayList<double[]>();
		line.add(stops.get(0));
		for (int i = 1; i < stops.size(); i++)
		{
			double[] a = stops.get(i - 1);
			double[] b = stops.get(i);
			int metres = Geo.roadMetres(a, b);
			legs.put(new JSONObject().put("distance", new JSONObject().put("value", metres)).put("duration",
					new JSONObject().put("value", Geo.seconds(metres))));
			for (int k = 1; k <= 4; k++)
			{
				line.add(Geo.towards(a, b, k / 4.0));
			}
		}
		JSONObject route = new JSONObject().put("legs", legs)
				.put("overview_polyline", new JSONObject().put("points", Geo.polyline(line)));
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
	}

	private static double[] latLng(String value)
	{
		String[] f = value.split(",");
		try
		{
			return f.length == 2 ? new double[] { Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()) } : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private byte[] image(Matcher m)
	{
		if (m.group(2) != null)
		{
			for (String line : BackendState.POI_TYPES)
			{
				if (line.startsWith(m.group(2) + "|"))
				{
					return png(48, Integer.parseInt(line.substring(line.lastIndexOf('|') + 1), 16));
				}
			}
			throw new Fail(404, "No icon " + m.group(2));
		}
		Driver d = state.fleet.get(m.group(3));
		if (d == null)
		{
			throw new Fail(404, "No driver " + m.group(3));
		}
		String kind = m.group(4);
		return png(kind.equals("thumb") ? 48 : 96, kind.equals("vehicle") ? d.rgb : 0x3a6ea5 ^ (d.id.hashCode() & 0x3f3f3f));
	}

	/** A square PNG of one colour with a darker one-pixel frame. */
	static byte[] png(int size, int rgb)
	{
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < size * size; i++)
		{
			int x = i % size;
			int y = i / size;
			image.setRGB(x, y, x == 0 || y == 0 || x == size - 1 || y == size - 1 ? (rgb >> 1) & 0x7f7f7f : rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(image, "png", out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Last-Modified on a 200; 304 only when If-Modified-Since was sent and is not older. */
	private Object unlessNotModified(HttpExchange ex, Object body)
	{
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		try
		{
			if (since != null && ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
					.toEpochMilli() >= started)
			{
				return NOT_MODIFIED;
			}
		}
		catch (RuntimeException e)
		{
			// an unreadable date counts as not sent
		}
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(started)));
		return body;
	}

	private Object loggedIn(HttpExchange ex, Account a) throws JSONException
	{
		ex.getResponseHeaders().add("Set-Cookie", "PassengerSession=" + state.newToken(a) + "; Path=/");
		return state.accountJson(a);
	}

	/** The account of the first PassengerSession value in any Cookie header, or null. */
	private Account session(HttpExchange ex)
	{
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		for (int i = 0; cookies != null && i < cookies.size(); i++)
		{
			for (String cookie : cookies.get(i).split("[;,]"))
			{
				if (cookie.trim().startsWith("PassengerSession="))
				{
					return state.byToken(cookie.trim().substring(17).replace("\"", ""));
				}
			}
		}
		return null;
	}

	private Account need(HttpExchange ex)
	{
		Account a = session(ex);
		if (a == null)
		{
			throw new Fail(401, "Please log in");
		}
		return a;
	}

	/** The body as JSON whatever its Content-Type says, in its charset (UTF-8 if none); empty gives {}. */
	private static JSONObject body(HttpExchange ex) throws IOException
	{
		byte[] bytes = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Charset charset = StandardCharsets.UTF_8;
		Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(type == null ? "" : type);
		try
		{
			charset = m.find() ? Charset.forName(m.group(1)) : charset;
		}
		catch (RuntimeException e)
		{
			// unknown charset: keep UTF-8
		}
		String text = new String(bytes, charset).trim();
		try
		{
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		}
		catch (JSONException e)
		{
			throw new Fail(400, "The request body is not a JSON object");
		}
	}

	private static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			q.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return q;
	}

	private static String decode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private String host(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null || host.isEmpty() ? "127.0.0.1:" + server.getAddress().getPort() : host;
	}

	/** JSON (utf-8) below 400, short plain text from 400 on, PNG for images; always a Date header. */
	private static void send(HttpExchange ex, int code, Object body) throws IOException
	{
		ex.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
		if (body == NOT_MODIFIED)
		{
			ex.sendResponseHeaders(304, -1);
			return;
		}
		byte[] bytes;
		if (body instanceof byte[])
		{
			ex.getResponseHeaders().set("Content-Type", "image/png");
			bytes = (byte[]) body;
		}
		else
		{
			boolean text = code >= 400;
			if (text)
			{
				ex.getResponseHeaders().remove("Last-Modified");
				ex.getResponseHeaders().remove("Set-Cookie");
			}
			ex.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
			bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
