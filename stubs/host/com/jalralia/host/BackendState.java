/*
 * Part of the stand-in, running on this machine, for the passenger backend (see PassengerBackend):
 * the accounts, jobs, driver fleet, vouchers and messages, kept in memory. Each method answers one
 * call from what it was sent and this state; a Fail carries the status code and the short text
 * that the app shows to the user.
 */
package com.jalralia.host;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BackendState
{
	static final String[] DEFAULT_SEQUENCE = { "finding_drivers", "driver_allocated", "driver_arrived",
			"passenger_on_board", "arrived_destination", "payment_received" };
	private static final String STATUSES = "finding_drivers|no_drivers_found|driver_allocated|driver_arrived"
			+ "|passenger_on_board|(arrived|departed)_via_[0-5]|arrived_destination"
			+ "|payment_(received|confirmed|not_received)|completed_exceptional|passenger_no_show"
			+ "|cancelled_by_(driver|admin|passenger)";
	static final int FLAG_PENCE = 250, PENCE_PER_KM = 180, WAIT_PENCE_PER_MINUTE = 30, REFERRAL_BONUS = 500;
	static final double BLACK_CAB_FACTOR = 1.4;
	static final long FREE_WAITING_MILLIS = 300000;

	/** driverId|name|mobile|make|model|colour|RGB|registration|lat|lng, around Westminster. */
	private static final String[] FLEET = {
		"D101|Tom Barker|07700 900101|Toyota|Prius|Black|202020|LT61 ABC|51.50450|-0.12800",
		"D102|Amira Khan|07700 900102|Skoda|Octavia|Silver|b4b4bc|LB14 KHN|51.49750|-0.13570",
		"D103|Sean Doyle|07700 900103|LEVC|TX|Black|181818|LN19 TXC|51.50790|-0.11770",
		"D104|Grace Liu|07700 900104|Mercedes-Benz|E-Class|Blue|1f4e9c|LG67 MER|51.49460|-0.11870",
		"D105|Piotr Nowak|07700 900105|Ford|Mondeo|White|eeeeee|LP16 FRD|51.51150|-0.12300" };
	/** placeType|display name|icon RGB, served as P/static/pois.json. */
	static final String[] POI_TYPES = { "airport|Airports|2e7d32", "station|Train stations|c62828",
		"hotel|Hotels|6a1b9a", "sight|Sights|ef6c00" };
	/** placeId|placeType|feature|number|street|postCode|lat|lng, served as P/place/addresses. */
	private static final String[] ADDRESSES = {
		"lhr5|airport|Heathrow Terminal 5||Wentworth Drive|TW6 2GA|51.47230|-0.48990",
		"lgw|airport|Gatwick North Terminal||Perimeter Road North|RH6 0PJ|51.16150|-0.17680",
		"lcy|airport|London City Airport||Hartmann Road|E16 2PX|51.50480|0.04950",
		"kgx|station|King's Cross Station||Euston Road|N1 9AL|51.53080|-0.12380",
		"pad|station|Paddington Station||Praed Street|W2 1HQ|51.51540|-0.17550",
		"wat|station|Waterloo Station||Waterloo Road|SE1 8SW|51.50310|-0.11320",
		"vic|station|Victoria Station||Terminus Place|SW1V 1JU|51.49520|-0.14410",
		"savoy|hotel|The Savoy||Strand|WC2R 0EZ|51.51040|-0.12040",
		"ritz|hotel|The Ritz|150|Piccadilly|W1J 9BR|51.50720|-0.14160",
		"bm|sight|British Museum||Great Russell Street|WC1B 3DG|51.51940|-0.12700",
		"tower|sight|Tower of London||Tower Hill|EC3N 4AB|51.50810|-0.07590",
		"palace|sight|Buckingham Palace||The Mall|SW1A 1AA|51.50140|-0.14190" };

	static class Fail extends RuntimeException
	{
		final int code;

		Fail(int code, String text)
		{
			super(text);
			this.code = code;
		}
	}

	static class Account
	{
		String id, name, email, mobile, postcode, password, cardDigits, referralCode, resetCode;
		int balance, cardYear, cardMonth;
		boolean blocked;
		Job current, last;
		final List<Job> jobs = new ArrayList<Job>();
		final Set<String> usedCodes = new HashSet<String>();
	}

	static class Driver
	{
		final String id, name, mobile, make, model, colour, registration;
		final int rgb;
		double[] pos;
		Job job;

		Driver(String[] f)
		{
			id = f[0];
			name = f[1];
			mobile = f[2];
			make = f[3];
			model = f[4];
			colour = f[5];
			rgb = Integer.parseInt(f[6], 16);
			registration = f[7];
			pos = new double[] { Double.parseDouble(f[8]), Double.parseDouble(f[9]) };
		}
	}

	static class Job
	{
		String id, status;
		String[] sequence;
		Account account;
		JSONArray places;
		List<double[]> points;
		int quote, polls, rating = -1, waitCost, parkingCost, totalCost;
		long arrivedAt, boardedAt;
		boolean finished;
		Driver driver;
	}

	private String[] sequence;
	private final SecureRandom random = new SecureRandom();
	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<String, String> validationCodes = new HashMap<String, String>();
	private final Map<String, Integer> vouchers = new LinkedHashMap<String, Integer>();
	final Map<String, Driver> fleet = new LinkedHashMap<String, Driver>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private int nextId = 1001;

	BackendState(String... statusSequence)
	{
		setSequence(statusSequence);
		for (String line : FLEET)
		{
			Driver d = new Driver(line.split("\\|"));
			fleet.put(d.id, d);
		}
		vouchers.put("WELCOME5", 500);
		vouchers.put("RIDE10", 1000);
		vouchers.put("LONDON3", 300);
	}

	synchronized List<String> sequence()
	{
		return Arrays.asList(sequence);
	}

	/** The statuses the jobs booked from now on walk through, one per poll (empty: the default). */
	synchronized void setSequence(String... statusSequence)
	{
		String[] next = statusSequence == null || statusSequence.length == 0 ? DEFAULT_SEQUENCE : statusSequence.clone();
		for (String status : next)
		{
			if (!status.matches(STATUSES))
			{
				throw new IllegalArgumentException("Unknown job status: " + status);
			}
		}
		sequence = next;
	}

	static void check(boolean ok, int code, String text)
	{
		if (!ok)
		{
			throw new Fail(code, text);
		}
	}

	// ---- accounts and sessions ----

	synchronized Account byToken(String token)
	{
		return tokens.get(token);
	}

	synchronized String newToken(Account a)
	{
		String token = UUID.randomUUID().toString();
		tokens.put(token, a);
		return token;
	}

	private Account find(Predicate<Account> test)
	{
		return accounts.stream().filter(test).findFirst().orElse(null);
	}

	private Account byEmail(String email)
	{
		return find(a -> a.email != null && a.email.equalsIgnoreCase(email));
	}

	private Account byMobile(String mobile)
	{
		return find(a -> a.mobile != null && a.mobile.equals(mobile));
	}

	private Account known(String email)
	{
		Account a = byEmail(email);
		if (a == null)
		{
			throw new IllegalArgumentException("No account with e-mail " + email);
		}
		return a;
	}

	private Account create(String name, String email, String mobile, String password)
	{
		Account a = new Account();
		a.id = "P" + nextId++;
		a.name = name;
		a.email = email;
		a.mobile = mobile;
		a.password = password;
		String letters = (name == null ? "" : name.replaceAll("[^A-Za-z]", "").toUpperCase()) + "RIDE";
		a.referralCode = letters.substring(0, 4) + a.id.substring(1);
		accounts.add(a);
		return a;
	}

	synchronized JSONObject accountJson(Account a) throws JSONException
	{
		JSONObject json = new JSONObject().put("passengerId", a.id).put("name", a.name).put("email", a.email)
				.put("mobile", a.mobile).put("postcode", a.postcode).put("balance", a.balance)
				.put("isPasswordAccount", a.password != null).put("cardRegistered", a.cardDigits != null)
				.put("cardDigits", a.cardDigits).put("cardExpiresYear", a.cardYear).put("cardExpiresMonth", a.cardMonth);
		return a.current == null ? json : json.put("currentJobId", a.current.id);
	}

	/** Sends the SMS: a fresh code for the mobile. True if the e-mail or mobile is another account's. */
	synchronized JSONObject validation(Account session, JSONObject body) throws JSONException
	{
		String mobile = mobile(body);
		Account byEmail = byEmail(str(body, "email"));
		Account byMobile = byMobile(mobile);
		String code = String.format("%04d", random.nextInt(10000));
		validationCodes.put(mobile, code);
		System.out.println("[PassengerBackend] SMS to " + mobile + ": your validation code is " + code);
		return new JSONObject().put("passwordRequired",
				byEmail != null && byEmail != session || byMobile != null && byMobile != session);
	}

	/** Sign-up (password given), a mobile change (no password, logged in) or a cash account. */
	synchronized Account validateAccount(Account session, JSONObject body)
	{
		String mobile = mobile(body);
		String code = str(body, "validationCode");
		check(code != null && code.equals(validationCodes.get(mobile)), 400, "Invalid validation code");
		String email = str(body, "email");
		String password = str(body, "password");
		Account owner = byMobile(mobile);
		Account a;
		if (password == null && session != null)
		{
			check(owner == null || owner == session, 409, "This mobile number belongs to another account");
			a = session;
			a.mobile = mobile;
		}
		else if (password == null && owner != null && owner.password == null)
		{
			a = owner;
		}
		else
		{
			check(email != null && email.contains("@"), 400, "Please enter a valid e-mail address");
			check(byEmail(email) == null && owner == null, 409, "An account with this e-mail or mobile already exists");
			check(password == null || password.length() >= 6, 400, "The password needs at least 6 characters");
			a = create(str(body, "name"), email, mobile, password);
		}
		validationCodes.remove(mobile);
		return a;
	}

	synchronized Account login(JSONObject body)
	{
		Account a = byEmail(str(body, "email"));
		check(a == null || a.password != null, 403, "This account has no password");
		check(a != null && a.password.equals(body.optString("password")), 401, "Wrong e-mail address or password");
		return a;
	}

	synchronized JSONObject checkPassword(Account a, JSONObject body)
	{
		check(a.password != null && a.password.equals(body.optString("password")), 403, "Wrong password");
		return new JSONObject();
	}

	synchronized JSONObject updateAccount(Account a, JSONObject body)
	{
		String password = str(body, "newPassword");
		String name = str(body, "name");
		String email = str(body, "email");
		check(password != null || name != null || email != null, 400, "Nothing to change");
		check(email == null || byEmail(email) == null || byEmail(email) == a, 409, "This e-mail belongs to another account");
		a.password = password == null ? a.password : password;
		a.name = name == null ? a.name : name;
		a.email = email == null ? a.email : email;
		return new JSONObject();
	}

	/** Sends a reset code to the phone of the account with that e-mail (or else that phone). */
	synchronized JSONObject forgotPassword(String email, String phone)
	{
		Account a = byEmail(email);
		a = a == null && phone != null ? byMobile(phone.replaceAll("[^0-9+]", "")) : a;
		check(a != null, 404, "No account has this e-mail address");
		String code;
		do
		{
			code = String.format("%06d", random.nextInt(1000000));
		}
		while (codeHolder(code) != null);
		a.resetCode = code;
		System.out.println("[PassengerBackend] reset code for " + a.email + " (" + a.mobile + "): " + code);
		return new JSONObject();
	}

	private Account codeHolder(String code)
	{
		return find(a -> code != null && code.equals(a.resetCode));
	}

	/** The account is found by mobile, or else by the code (the app may send no mobile). */
	synchronized JSONObject resetPassword(JSONObject body)
	{
		String code = str(body, "validationCode");
		Account a = body.isNull("mobile") ? null : byMobile(mobile(body));
		a = a == null ? codeHolder(code) : a;
		check(a != null && code != null && code.equals(a.resetCode), 400, "Invalid reset code");
		String password = str(body, "newPassword");
		check(password != null && password.length() >= 6, 400, "The password needs at least 6 characters");
		a.password = password;
		a.resetCode = null;
		return new JSONObject();
	}

	synchronized Account registerCard(Account a, JSONObject body)
	{
		String number = body.optString("number").replaceAll("[ -]", "");
		int year = body.optInt("expYear");
		year = year < 100 ? year + 2000 : year;
		int month = body.optInt("expMonth");
		Calendar now = Calendar.getInstance();
		check(number.matches("[0-9]{12,19}"), 400, "Invalid card number");
		check(month >= 1 && month <= 12 && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1,
				400, "The card has expired or its expiry date is invalid");
		check(body.optString("cvc").matches("[0-9]{3,4}"), 400, "Invalid security code");
		a.cardDigits = number.substring(number.length() - 4);
		a.cardYear = year;
		a.cardMonth = month;
		a.postcode = str(body, "postCode") == null ? a.postcode : str(body, "postCode");
		return a;
	}

	// ---- vouchers and referrals ----

	private Account referrer(String code)
	{
		return find(a -> a.referralCode.equalsIgnoreCase(code));
	}

	synchronized JSONObject checkCode(String kind, String code)
	{
		check(kind.equals("voucher") ? vouchers.containsKey(code.toUpperCase()) : referrer(code) != null, 404,
				"Unknown " + kind + " code");
		return new JSONObject();
	}

	/** A voucher adds its value; a referral adds the bonus to both accounts, once per account. */
	synchronized JSONObject redeem(Account a, String kind, String code) throws JSONException
	{
		checkCode(kind, code);
		String key = kind + ":" + code.toUpperCase();
		boolean referral = kind.equals("referral");
		check(!a.usedCodes.contains(key) && !(referral && a.usedCodes.stream().anyMatch(c -> c.startsWith("referral"))),
				409, "This code has already been used");
		check(referrer(code) != a, 400, "You cannot use your own referral code");
		if (referral)
		{
			referrer(code).balance += REFERRAL_BONUS;
		}
		a.balance += referral ? REFERRAL_BONUS : vouchers.get(code.toUpperCase());
		a.usedCodes.add(key);
		return new JSONObject().put("passenger_balance", String.valueOf(a.balance));
	}

	synchronized JSONObject referralCode(Account a) throws JSONException
	{
		return new JSONObject().put("referral_code", a.referralCode);
	}

	// ---- prices, drivers and places ----

	/** Longest pick-up ETA and driver search (s), and the booking screen's poll interval (s). */
	private int maxPickupEta = 1800, findDriverTimeout = 120;
	private double updateSpeed = 2;

	synchronized void setAutodispatch(int maxPickupEtaSecs, int findDriverTimeoutSecs, double updateSpeedSecs)
	{
		maxPickupEta = maxPickupEtaSecs;
		findDriverTimeout = findDriverTimeoutSecs;
		updateSpeed = updateSpeedSecs;
	}

	synchronized JSONObject autodispatch() throws JSONException
	{
		return new JSONObject().put("max_eta_message", "All our drivers are currently busy. Please try again later")
				.put("max_pickup_eta", maxPickupEta).put("find_driver_timeout", findDriverTimeout)
				.put("no_driver_message", "Sorry all our drivers are suddenly busy. Please try again later")
				.put("passenger_update_speed", updateSpeed);
	}

	/** Flag fall plus a rate per road kilometre along the points, in pence. */
	static int quote(List<double[]> points, boolean blackCab)
	{
		int fare = FLAG_PENCE + (int) Math.round(Geo.roadMetres(points, 0) / 1000.0 * PENCE_PER_KM);
		return blackCab ? (int) Math.round(fare * BLACK_CAB_FACTOR) : fare;
	}

	static List<double[]> points(JSONArray places)
	{
		List<double[]> points = new ArrayList<double[]>();
		for (int i = 0; places != null && i < places.length(); i++)
		{
			JSONObject p = places.optJSONObject(i);
			double lat = p == null ? Double.NaN : p.optDouble("lat");
			double lng = p == null ? Double.NaN : p.optDouble("lng");
			check(Math.abs(lat) <= 90 && Math.abs(lng) <= 180, 400, "Every place needs a valid lat and lng");
			points.add(new double[] { lat, lng });
		}
		check(points.size() >= 2, 400, "A journey needs at least two places");
		return points;
	}

	private Driver nearest(double[] at, boolean freeOnly)
	{
		Driver best = null;
		for (Driver d : fleet.values())
		{
			if ((d.job == null || !freeOnly) && (best == null || Geo.metres(d.pos, at) < Geo.metres(best.pos, at)))
			{
				best = d;
			}
		}
		return best;
	}

	/** The free drivers, and the drive time of the nearest one to the pick-up. */
	synchronized JSONObject eta(double lat, double lng) throws JSONException
	{
		double[] at = { lat, lng };
		JSONArray drivers = new JSONArray();
		for (Driver d : fleet.values())
		{
			if (d.job == null)
			{
				drivers.put(new JSONObject().put("driverId", d.id).put("lat", d.pos[0]).put("lon", d.pos[1]));
			}
		}
		Driver best = nearest(at, true);
		int eta = best == null ? -1 : Geo.seconds(Geo.roadMetres(best.pos, at)) * 1000;
		return new JSONObject().put("drivers", drivers).put("etaMillis", eta);
	}

	synchronized JSONObject driverJson(Driver d, String imageBase) throws JSONException
	{
		String images = imageBase + "/static/drivers/" + d.id + "/";
		return new JSONObject().put("driverId", d.id).put("lat", d.pos[0]).put("lon", d.pos[1]).put("name", d.name)
				.put("mobile", d.mobile).put("photoUrl", images + "photo.png").put("thumbnailUrl", images + "thumb.png")
				.put("vehicleId", "V" + d.id.substring(1)).put("vehicleMake", d.make).put("vehicleModel", d.model)
				.put("vehicleRegistration", d.registration).put("vehicleColor", d.colour)
				.put("vehiclePhotoUrl", images + "vehicle.png");
	}

	static JSONArray addresses() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (String line : ADDRESSES)
		{
			String[] f = line.split("\\|", -1);
			array.put(new JSONObject().put("placeId", f[0]).put("placeType", f[1]).put("feature", f[2])
					.put("subThoroughfare", f[3].isEmpty() ? null : f[3]).put("street", f[4]).put("postCode", f[5])
					.put("city", "London").put("country", "GB").put("lat", Double.parseDouble(f[6]))
					.put("lng", Double.parseDouble(f[7])));
		}
		return array;
	}

	/** The distinct places of the account's jobs, newest job first. */
	synchronized JSONArray recentPlaces(Account a)
	{
		JSONArray array = new JSONArray();
		Set<String> seen = new HashSet<String>();
		for (int i = a.jobs.size() - 1; i >= 0; i--)
		{
			JSONArray places = a.jobs.get(i).places;
			for (int k = 0; k < places.length(); k++)
			{
				JSONObject p = places.optJSONObject(k);
				if (seen.add(Math.round(p.optDouble("lat") * 1e5) + "," + Math.round(p.optDouble("lng") * 1e5)
						+ p.optString("feature") + p.optString("street")))
				{
					array.put(p);
				}
			}
		}
		return array;
	}

	// ---- jobs ----

	synchronized JSONObject createJob(Account a, JSONObject body) throws JSONException
	{
		check(!a.blocked, 403, "Your account has been blocked. Please contact us.");
		check(a.current == null, 409, "You already have a job in progress");
		check(a.balance >= 0, 402, "Your balance is negative. Please top up before booking.");
		Job j = new Job();
		setRoute(j, body);
		j.id = "J" + nextId++;
		j.account = a;
		j.sequence = sequence;
		j.status = sequence[0];
		Driver free = nearest(j.points.get(0), true);
		j.driver = free == null ? nearest(j.points.get(0), false) : free;
		j.driver.job = j;
		a.current = j;
		a.last = j;
		a.jobs.add(j);
		return new JSONObject().put("jobId", j.id).put("autodispatch", autodispatch());
	}

	/** The places as sent (echoed by job/current) and the quote, or our own when none is sent. */
	private static void setRoute(Job j, JSONObject body) throws JSONException
	{
		JSONArray places = body.optJSONArray("places");
		j.points = points(places);
		j.places = new JSONArray(places.toString());
		int quote = body.optInt("quote", -1);
		j.quote = quote > 0 ? quote : quote(j.points, false);
	}

	synchronized JSONObject updateJob(Account a, JSONObject body) throws JSONException
	{
		check(a.current != null, 404, "You have no job in progress");
		setRoute(a.current, body);
		return new JSONObject();
	}

	synchronized JSONObject cancel(Account a)
	{
		check(a.current != null, 404, "You have no job in progress");
		a.current.status = "cancelled_by_passenger";
		finish(a.current);
		return new JSONObject();
	}

	synchronized JSONObject rate(Account a, JSONObject body)
	{
		int rating = body.optInt("driverRating", -1);
		check(a.last != null, 404, "You have no job");
		check(rating >= 0 && rating <= 5, 400, "A rating is 0 to 5 stars");
		a.last.rating = rating;
		return new JSONObject();
	}

	synchronized JSONObject jobDriver(Account a, String imageBase) throws JSONException
	{
		check(a.last != null, 404, "You have no job");
		return driverJson(a.last.driver, imageBase);
	}

	/** One poll: the job moves one status along the sequence, and its driver along the route. */
	synchronized JSONObject pollJob(Account a) throws JSONException
	{
		Job j = a.last;
		check(j != null, 404, "You have no job");
		if (!j.finished)
		{
			enter(j, j.sequence[Math.min(j.polls++, j.sequence.length - 1)]);
		}
		JSONObject json = new JSONObject().put("jobId", j.id).put("jobStatus", j.status).put("places", j.places)
				.put("quote", j.quote).put("etaTimeMillis", eta(j)).put("totalCost", j.totalCost)
				.put("parkingCost", j.parkingCost).put("waitTimeCost", j.waitCost);
		return j.arrivedAt > 0 ? json.put("timeDriverArrived", j.arrivedAt) : json;
	}

	/** 1 allocated, 2 arrived, 3 on board (vias too), 4 at the destination, 5 paid, 0 the rest. */
	private static int stage(String s)
	{
		return s.equals("driver_allocated") ? 1 : s.equals("driver_arrived") ? 2
				: s.equals("passenger_on_board") || s.contains("_via_") ? 3 : s.equals("arrived_destination") ? 4
				: s.startsWith("payment_") || s.equals("completed_exceptional") ? 5 : 0;
	}

	/** Index of the place the driver is at or heading for while the passenger is on board. */
	private static int next(Job j)
	{
		int via = j.status.contains("_via_") ? j.status.charAt(j.status.length() - 1) - '0' : -1;
		return Math.min(j.status.startsWith("arrived_via") ? via + 1 : via + 2, j.points.size() - 1);
	}

	private void enter(Job j, String status)
	{
		j.status = status;
		int stage = stage(status);
		List<double[]> p = j.points;
		Driver d = j.driver;
		if (stage == 1)
		{
			d.pos = Geo.towards(d.pos, p.get(0), 0.5);
		}
		else if (stage == 2)
		{
			d.pos = p.get(0).clone();
		}
		else if (stage == 3)
		{
			d.pos = status.startsWith("arrived_via") ? p.get(next(j)).clone() : Geo.towards(d.pos, p.get(next(j)), 0.5);
		}
		else if (stage >= 4)
		{
			d.pos = p.get(p.size() - 1).clone();
		}
		long now = System.currentTimeMillis();
		j.arrivedAt = stage >= 2 && j.arrivedAt == 0 ? now : j.arrivedAt;
		j.boardedAt = stage >= 3 && j.boardedAt == 0 ? now : j.boardedAt;
		if (stage == 5)
		{
			long waited = j.boardedAt - j.arrivedAt - FREE_WAITING_MILLIS;
			j.waitCost = waited > 0 ? (int) ((waited + 59999) / 60000) * WAIT_PENCE_PER_MINUTE : 0;
			j.parkingCost = 0;
			j.totalCost = j.quote + j.waitCost + j.parkingCost;
			// Credit pays first and the card the rest; an unpaid fare is owed from the balance.
			Account a = j.account;
			a.balance -= status.equals("payment_not_received") ? j.totalCost : Math.min(Math.max(a.balance, 0), j.totalCost);
		}
		if (!status.equals("finding_drivers") && (stage == 0 || stage == 5))
		{
			finish(j);
		}
	}

	/** The job stays as it is; the driver is free and the account has no current job. */
	private static void finish(Job j)
	{
		j.finished = true;
		j.driver.job = j.driver.job == j ? null : j.driver.job;
		j.account.current = j.account.current == j ? null : j.account.current;
	}

	/** Until the pick-up: the driver's drive there; on board: the rest of the route; else 0 (-1 ended early). */
	private static int eta(Job j)
	{
		int stage = stage(j.status);
		if (stage <= 1)
		{
			return j.finished ? -1 : Geo.seconds(Geo.roadMetres(j.driver.pos, j.points.get(0))) * 1000;
		}
		int next = next(j);
		return stage != 3 ? 0
				: Geo.seconds(Geo.roadMetres(j.driver.pos, j.points.get(next)) + Geo.roadMetres(j.points, next)) * 1000;
	}

	// ---- messages ----

	/** Sends (when there is a text) to the current job's driver; answers the messages to the passenger. */
	synchronized JSONObject messages(Account a, JSONObject body) throws JSONException
	{
		String me = "passenger/" + a.id;
		String text = str(body, "text");
		Job j = a.current;
		check(text == null || j != null && stage(j.status) > 0 && ("driver/" + j.driver.id).equals(str(body, "to")), 403,
				"You can only message the driver of your current job");
		if (text != null)
		{
			store(me, "driver/" + j.driver.id, text);
		}
		JSONArray out = new JSONArray();
		for (JSONObject m : messages)
		{
			if (m.getString("to").equals(me) && m.getLong("seqNumber") > body.optLong("lastSeq", 0))
			{
				out.put(m);
			}
		}
		return new JSONObject().put("messages", out);
	}

	private void store(String from, String to, String text) throws JSONException
	{
		messages.add(new JSONObject().put("seqNumber", messages.size() + 1).put("from", from).put("to", to)
				.put("text", text).put("time", System.currentTimeMillis()));
	}

	// ---- operator ----

	synchronized String createAccount(String name, String email, String mobile, String password)
	{
		if (byEmail(email) != null)
		{
			throw new IllegalArgumentException("An account with e-mail " + email + " exists");
		}
		Account a = create(name, email, mobile.replaceAll("[^0-9+]", ""), password);
		a.cardDigits = "4242";
		a.cardMonth = 12;
		a.cardYear = Calendar.getInstance().get(Calendar.YEAR) + 3;
		return a.id;
	}

	synchronized void blockAccount(String email)
	{
		known(email).blocked = true;
	}

	synchronized void setBalance(String email, int pence)
	{
		known(email).balance = pence;
	}

	synchronized void removeCard(String email)
	{
		known(email).cardDigits = null;
	}

	synchronized String validationCode(String mobile)
	{
		return validationCodes.get(mobile.replaceAll("[^0-9+]", ""));
	}

	synchronized String resetCode(String email)
	{
		return known(email).resetCode;
	}

	synchronized JSONObject account(String email) throws JSONException
	{
		return accountJson(known(email));
	}

	synchronized JSONObject lastJob(String email) throws JSONException
	{
		Job j = known(email).last;
		if (j == null)
		{
			return null;
		}
		JSONArray texts = new JSONArray();
		for (JSONObject m : messages)
		{
			if (m.getString("to").equals("driver/" + j.driver.id))
			{
				texts.put(m.getString("text"));
			}
		}
		return new JSONObject().put("jobId", j.id).put("status", j.status).put("places", j.places).put("quote", j.quote)
				.put("totalCost", j.totalCost).put("rating", j.rating).put("driverId", j.driver.id).put("messages", texts);
	}

	// ---- helpers ----

	/** Null for a missing, JSON-null or blank value. */
	static String str(JSONObject json, String key)
	{
		String value = json.isNull(key) ? null : json.optString(key).trim();
		return value == null || value.isEmpty() ? null : value;
	}

	private static String mobile(JSONObject body)
	{
		String mobile = str(body, "mobile");
		check(mobile != null, 400, "Please enter your mobile number");
		return mobile.replaceAll("[^0-9+]", "");
	}
}
