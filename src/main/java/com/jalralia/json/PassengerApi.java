/*
 * Builds and runs the passenger app's network calls against a driver/job server, a price and
 * places server, a directions service and the Android Geocoder. Each public instance method
 * returns an ApiRequest whose onExecute does the work and fills the given ApiResponse with a
 * status code, a parsed result or an error. Server requests are created through newGet, newPost or
 * newPut, which register them with the ApiRequest and add the session cookie and Authorization
 * headers. makeRequest then sends them on one shared DefaultHttpClient and passes any Set-Cookie
 * header to the UserSession. Request bodies come from JsonBuilder, and JsonParser turns responses
 * into model objects. A static ETA ask counter is shared by every instance and resets once ten
 * minutes pass without an increment.
 */
package com.jalralia.json;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.jalralia.R;
import com.jalralia.model.AutoDispatch;
import com.jalralia.model.DriverDetails;
import com.jalralia.model.Journey;
import com.jalralia.model.JourneyPoint;
import com.jalralia.model.Message;
import com.jalralia.model.MessageModel;
import com.jalralia.model.Place;
import com.jalralia.model.PopularPlaces;
import com.jalralia.model.SearchResult;
import com.jalralia.model.UserSession;
import com.jalralia.utils.BasicCache;
import com.jalralia.view.widget.StringFormatters;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerApi {
	
	/**
	 * Sent as the "ask" query value on each ETA search. It is static, so every PassengerApi
	 * instance reads and bumps the same count.
	 */
	public static int etaAskCount;
	/**
	 * Time of the most recent increment. While it is null, getEtaAskCount never resets the count.
	 */
	public static Date lastEtaIncrement;
	
	private JsonBuilder builder = new JsonBuilder();
	private JsonParser parser = new JsonParser();
	/**
	 * Used only by newPopularPlacesReq, for the POI list, its icons and the place address list.
	 */
	private BasicCache cache;

	private UserSession session;	
	/**
	 * One client serves every server call made by this instance, so its cookie store and
	 * connection pool are shared between requests.
	 */
	private DefaultHttpClient httpClient;
	
	/**
	 * These three values are read once from resources in the constructor. An empty or missing
	 * API_VERSION leaves the base URLs unversioned.
	 */
	private final String URL_PRICEPLACE;
	private final String URL_DRIVER;
	private final String API_VERSION;

	/**
	 * Used for reverse lookups from coordinates. The name search builds its own Geocoder from the
	 * context passed to it.
	 */
	private final Geocoder coder;
	
	private Context context;

	/**
	 * The constructor must run on a context whose resources define the URLs, version and timeouts.
	 * When a passenger session exists, it seeds the client's cookie store with the stored session
	 * cookie, so the first call already carries it.
	 */
	public PassengerApi(Context context, File cacheDir, UserSession session) {
		this.cache = new BasicCache(cacheDir);
		this.session = session;
		this.context = context;
		
		Resources res = context.getResources();
		URL_PRICEPLACE = res.getString(R.string.url_priceplace);
		URL_DRIVER = res.getString(R.string.url_driver);
		API_VERSION = res.getString(R.string.api_version);
		
		// Both timeouts are in seconds here and are converted to milliseconds in
		// getThreadSafeClient.
		final int SOCK_TIMEOUT = res.getInteger(R.integer.socket_timeout_secs);
		final int CONN_TIMEOUT = res.getInteger(R.integer.connection_timeout_secs);
		this.httpClient = getThreadSafeClient(CONN_TIMEOUT, SOCK_TIMEOUT);
		coder = new Geocoder(context, Locale.UK);
		
		if (session.hasPassengerSession()) {
		    Cookie cookie = session.getPassengerSessionCookie();
		    httpClient.getCookieStore().addCookie(cookie);
	    }
	}

	/**
	 * Creates a first client only to borrow its default params and scheme registry. It sets both
	 * timeouts in milliseconds (for example, 30 seconds becomes 30000), then builds the returned
	 * client on a ThreadSafeClientConnManager so concurrent requests can share it.
	 */
	private static DefaultHttpClient getThreadSafeClient(int connTimeOutSecs, int sockTimeoutSecs) {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();

		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeOutSecs * 1000);
		HttpConnectionParams.setSoTimeout(params, sockTimeoutSecs * 1000);

		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}
	
	private String getVersionedUrl() {
		// With base "base" and version "v2" this gives "base/v2". With a null or empty version it
		// gives "base".
		return API_VERSION == null || "".equals(API_VERSION) ? URL_DRIVER : URL_DRIVER + "/"+API_VERSION;
	}
		
	private String getVersionedPricePlace() {
		return API_VERSION == null || "".equals(API_VERSION) ? URL_PRICEPLACE : URL_PRICEPLACE + "/"+API_VERSION;
	}
	
	/**
	 * Sends a request that has no body, using a fresh HttpContext so persistCookie can read the
	 * cookie origin and spec of this exchange. It records the status code, stores cookies, reads
	 * the body (null when there is no entity) and records the server clock offset. Any status of
	 * 400 or higher stores the body as the error message and throws IOException, so no caller code
	 * after the call runs.
	 */
	private String makeRequest(final ApiResponse<?> res, HttpRequestBase request) throws JSONException, IOException {
		HttpContext localContext = new BasicHttpContext();
		HttpResponse response = httpClient.execute(request, localContext);
		res.setServerCode(response.getStatusLine().getStatusCode());
		persistCookie(response, localContext);
		
		// The body is read before the status check so the server's error text can be kept in the
		// response.
		String strRes = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());

		Header dateHdr = response.getFirstHeader("Date");
		long serverTimeOffset = 0l;
		
		if (dateHdr != null) {
    		try {
                Date date = DateUtils.parseDate(dateHdr.getValue());
                long serverTime = date.getTime();
                // Offset is server time minus device time. A server at 12:00:05 and a device at
                // 12:00:00 give +5000 ms.
                serverTimeOffset = serverTime - System.currentTimeMillis();
            }
            catch (Exception e) {
                // don't worry too much
            }
		}

        // Set before the status check, so even an error response carries the offset. With no
        // header, or one that fails to parse, it is 0.
        res.setServerTimeOffset(serverTimeOffset);

		if (res.getServerCode() >= 400) {
			res.setErrorMessage(strRes);
			throw new IOException("Server returned code: " + res.getServerCode());
		}

		return strRes;
	}

	/**
	 * Overload for POST and PUT. A non-null payload becomes the request's string entity. Unlike
	 * the body-less overload, it does not read the Date header, so it never sets the server time
	 * offset.
	 */
	private String makeRequest(final ApiResponse<?> res, HttpEntityEnclosingRequestBase request,
			String payload) throws JSONException, IOException {

		if (payload != null) {
			request.setEntity(new StringEntity(payload));
		}
		
		HttpContext localContext = new BasicHttpContext();
		HttpResponse response = httpClient.execute(request, localContext);
		res.setServerCode(response.getStatusLine().getStatusCode());
		persistCookie(response, localContext);
		
		String strRes = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());

		if (res.getServerCode() >= 400) {
			res.setErrorMessage(strRes);
			throw new IOException("Server returned code: " + res.getServerCode());
		}
		return strRes;
	}
	
	private JSONObject loadJson(final ApiResponse<?> res, HttpRequestBase request) throws JSONException, IOException {
		// The body must be a single JSON object. Any other text makes the constructor throw, and
		// the request fails.
		return new JSONObject(makeRequest(res, request));
	}

	private JSONObject loadJson(final ApiResponse<?> res, HttpEntityEnclosingRequestBase request,
			JSONObject payload) throws JSONException, IOException {
		// The payload is sent as its toString form, so it must not be null.
		return new JSONObject(makeRequest(res, request, payload.toString()));
	}
	
	/**
	 * Parses only the first Set-Cookie header, using the cookie origin and spec the client left in
	 * the context during execute. The parsed cookies go to the session, separately from the
	 * client's own cookie store. Parse failures are swallowed, so a bad cookie never fails the
	 * request.
	 */
	private void persistCookie(HttpResponse response, HttpContext context) {
		Header setCookie = response.getFirstHeader("Set-Cookie");
		
		if (setCookie != null) {
		    CookieOrigin cookieOrigin = (CookieOrigin) context.getAttribute(ClientContext.COOKIE_ORIGIN);
		    CookieSpec cookieSpec = (CookieSpec) context.getAttribute(ClientContext.COOKIE_SPEC);
		    try {
		        List<Cookie> cookies = cookieSpec.parse(setCookie, cookieOrigin);
		        session.putCookie(cookies);
		    }
		    catch (Exception e) {
		        // means there was a problem with the cookie
		    }
		}
	}
	
	/**
	 * Fetches the passenger's current job. The parser receives the server time offset measured on
	 * that same GET.
	 */
	public ApiRequest<JobResponse> newCurrentJobReq(final Journey journey) {
		ApiRequest<JobResponse> req = new ApiRequest<JobResponse>() {
			@Override
			void onExecute(ApiResponse<JobResponse> res) throws Exception {
				JSONObject jsonRes = loadJson(res, newGet(this, getVersionedUrl(), "passenger/job/current"));
				final JobResponse jobResponse = parser.parseJobUpdate(jsonRes, res.getServerTimeOffset());
				if (jobResponse.getJobStatus() != journey.getStatus()) {
				}
				res.setResponseObject(jobResponse);
			}
		};

		return req;
	}

	/**
	 * Posts the same quote body as newQuoteReq to the price server's black-cab path. The result is
	 * the integer that parseQuote reads from the reply.
	 */
	public ApiRequest<Integer> newBlackcabPriceReq(final Journey journey) {
		ApiRequest<Integer> req = new ApiRequest<Integer>() {
			@Override
			void onExecute(ApiResponse<Integer> res) throws Exception {
				JSONObject jsonReq = builder.createQuote(journey);
				HttpPost post = newPost(this, getVersionedPricePlace(), "price/quote/black");
				JSONObject jsonRes = loadJson(res, post, jsonReq);
				int quote = parser.parseQuote(jsonRes);
				res.setResponseObject(quote);
			}
		};

		return req;
	}

	/**
	 * Standard price quote for the journey, built by createQuote and posted to the versioned price
	 * server.
	 */
	public ApiRequest<Integer> newQuoteReq(final Journey journey) {
		ApiRequest<Integer> req = new ApiRequest<Integer>() {
			@Override
			void onExecute(ApiResponse<Integer> res) throws Exception {
				JSONObject jsonReq = builder.createQuote(journey);
				HttpPost post = newPost(this, getVersionedPricePlace(), "price/quote");
				JSONObject jsonRes = loadJson(res, post, jsonReq);
				int quote = parser.parseQuote(jsonRes);
				res.setResponseObject(quote);
			}
		};

		return req;
	}
	
	/**
	 * Fetches the driver of the current job. The three photos are downloaded only when the parsed
	 * DriverDetails says none were requested yet. The flag is set before the downloads, and any
	 * photo that fails to load is passed on as null.
	 */
	public ApiRequest<DriverDetails> newCurrentDriverReq() {
		ApiRequest<DriverDetails> req = new ApiRequest<DriverDetails>() {
			@Override
			void onExecute(ApiResponse<DriverDetails> res) throws Exception {
				HttpGet get = newGet(this, getVersionedUrl(), "passenger/job/current/driver");
				JSONObject response = loadJson(res, get);
				DriverDetails driver = parser.parseDriver(response);
				if (!driver.hasRequestedBitmaps()) {
					driver.setHasRequestedBitmaps(true);
					Bitmap carBitmap = loadBitmap(driver.getVehiclePhotoUrl());
					Bitmap thumbBitmap = loadBitmap(driver.getThumbnailUrl());
					Bitmap driverBitmap = loadBitmap(driver.getPhotoUrl());
					driver.setDriverBitmaps(thumbBitmap, driverBitmap, carBitmap);
				}
				res.setResponseObject(driver);
			}
		};

		return req;
	}

	/**
	 * Reads the image straight from the URL, not through httpClient, so none of that client's
	 * headers, cookies or timeouts apply. Any failure prints the stack trace and returns null.
	 * Errors while closing are ignored.
	 */
	private static Bitmap loadBitmap(String url) {
	    InputStream in = null;
		try {
	        in = new URL(url).openStream();
	        return BitmapFactory.decodeStream(in);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
		    try { in.close(); } catch (Exception e) { }
		}
		
		return null;
	}
	
	/**
	 * Cancels the current job. The locally persisted journey and the session's job id are cleared
	 * only after the request comes back without error.
	 */
	public ApiRequest<Void> newCancelJobReq(final Journey journey) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/job/current/cancel");
				makeRequest(res, post);
				if (!res.hasError()) {
					PersistedJourney.clear(context);
					session.clearCurrentJobId();
				}
			}
		};

		return req;
	}
	
	/**
	 * The session parameter shadows the field, so the job body is built from the session passed
	 * in. Only the status of the reply matters.
	 */
	public ApiRequest<Void> newUpdateJobReq(final UserSession session, final Journey journey) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				JSONObject jsonReq = builder.createJob(session, journey);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/job/current/update");
				makeRequest(res, post, jsonReq.toString());
			}

		};

		return req;
	}

	/**
	 * Loads the auto-dispatch settings. The whole response object is handed to AutoDispatch.
	 */
	public ApiRequest<AutoDispatch> newAutoDispatchReq(final UserSession session) {
        ApiRequest<AutoDispatch> req = new ApiRequest<AutoDispatch>() {
            @Override
            void onExecute(ApiResponse<AutoDispatch> res) throws Exception {
                HttpGet get = newGet(this, getVersionedUrl(), "appconfig/autodispatch");
                JSONObject dispatchJson = loadJson(res, get);
                AutoDispatch dispatch = new AutoDispatch(dispatchJson);
                res.setResponseObject(dispatch);
            }
        };

        return req;
	}
	
	/**
	 * Creates a job from the journey. Only the reply's "autodispatch" object is used, and
	 * getJSONObject throws when that key is missing, which fails the request.
	 */
	public ApiRequest<AutoDispatch> newPostJobReq(final UserSession session, final Journey journey) {

		ApiRequest<AutoDispatch> req = new ApiRequest<AutoDispatch>() {
			@Override
			void onExecute(ApiResponse<AutoDispatch> res) throws Exception {
				JSONObject jsonReq = builder.createJob(session, journey);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/job");
				JSONObject dispatchJson = loadJson(res, post, jsonReq).getJSONObject("autodispatch");
				AutoDispatch dispatch = new AutoDispatch(dispatchJson);
                res.setResponseObject(dispatch);
			}

		};

		return req;
	}
	
	/**
	 * Registers a card from the given details. The reply is parsed as the updated account data.
	 */
	public ApiRequest<AccountData> newRegisterCardReq(final String firstName, final String number,
			final int expYear, final int expMonth, final String cvc, final String postCode) {

		ApiRequest<AccountData> req = new ApiRequest<AccountData>() {
			@Override
			void onExecute(ApiResponse<AccountData> res) throws Exception {
				JSONObject jsonReq = builder.createRegisterCard(number, expYear, expMonth, cvc, firstName, postCode);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/card");
				JSONObject jsonRes = loadJson(res, post, jsonReq);
				AccountData account = parser.parseAccountData(jsonRes);
				res.setResponseObject(account);
			}

		};

		return req;
	}
	
	public ApiRequest<String> newReferralCodeReq() {
		ApiRequest<String> req = new ApiRequest<String>() {
			@Override
			void onExecute(ApiResponse<String> res) throws Exception {
				HttpGet get = newGet(this, getVersionedUrl(), "passenger/referral");
				// getString throws when "referral_code" is absent, so a reply without it fails the
				// request.
				res.setResponseObject(loadJson(res, get).getString("referral_code"));
			}
		};

		return req;
	}

	public ApiRequest<Boolean> newPostValidationReq(final String mobile, final String email) {

		ApiRequest<Boolean> req = new ApiRequest<Boolean>() {
			@Override
			void onExecute(ApiResponse<Boolean> res) throws Exception {
				JSONObject jsonReq = builder.createValidation(mobile, email);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/validation");
				// optBoolean yields false when "passwordRequired" is missing or not a boolean.
				res.setResponseObject(loadJson(res, post, jsonReq).optBoolean("passwordRequired"));
			}

		};

		return req;
	}

	/**
	 * Convenience overload that validates the account without a password.
	 */
	public ApiRequest<AccountData> newValidateReq(String name, String mobile, String email, String validation) {
	    return newValidateReq(name, mobile, email, validation, null);
	}

	/**
	 * Posts the name, contact details, validation code and optional password to create or confirm
	 * the account. The reply is parsed as account data.
	 */
	public ApiRequest<AccountData> newValidateReq(final String name, final String mobile,
	        final String email, final String validation, final String password) {

		ApiRequest<AccountData> req = new ApiRequest<AccountData>() {
			@Override
			void onExecute(ApiResponse<AccountData> res) throws Exception {
				JSONObject jsonReq = builder.createValidateAccount(name, mobile, email, validation, password);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/account");
				JSONObject jsonRes = loadJson(res, post, jsonReq);
				AccountData account = parser.parseAccountData(jsonRes);
				res.setResponseObject(account);
			}
		};
		
		return req;
	}

	/**
	 * Reads the signed-in passenger's account using the session cookie.
	 */
	public ApiRequest<AccountData> newGetAccountReq() {
		ApiRequest<AccountData> req = new ApiRequest<AccountData>() {
			@Override
			void onExecute(ApiResponse<AccountData> res) throws Exception {
				HttpGet get = newGet(this, getVersionedUrl(), "passenger/account");
				JSONObject jsonRes = loadJson(res, get);
				AccountData account = parser.parseAccountData(jsonRes);
				res.setResponseObject(account);
			}
		};
		
		return req;
	}

	/**
	 * Works in two steps on one ApiResponse. It first posts the mobile, validation code and new
	 * password; the email is not part of that body. Then it logs in with the email and new
	 * password. If the first call fails, makeRequest throws and the login is not attempted.
	 */
	public ApiRequest<AccountData> newResetPasswordReq(final String email, final String mobile,
			final String validationCode, final String password) {

		ApiRequest<AccountData> req = new ApiRequest<AccountData>() {
			@Override
			void onExecute(ApiResponse<AccountData> res) throws Exception {

				HttpPost passPost = newPost(this, getVersionedUrl(), "passenger/account/forgotPassword");
				JSONObject passJson = new JSONObject();
				
				passJson.put("mobile", mobile);
				passJson.put("validationCode", validationCode);
				passJson.put("newPassword", password);
				
				makeRequest(res, passPost, passJson.toString());
				if (!res.hasError()) {
					JSONObject loginJson = builder.createLogin(email, password);
					HttpPost loginPost = newPost(this, getVersionedUrl(), "passenger/login");
					JSONObject response = loadJson(res, loginPost, loginJson);
					AccountData account = parser.parseAccountData(response);
					res.setResponseObject(account);
				}
			}
		};
		
		return req;
	}

	public ApiRequest<Void> newForgotPasswordReq(final String email, final String mobile) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				// Both values are URL-encoded. A null email or mobile makes encodeParam return
				// null, which string concatenation turns into the text "null" in the query.
				HttpGet get = newGet(this, getVersionedUrl(), "passenger/account/forgotPassword?email="+encodeParam(email)+"&phone="+encodeParam(mobile));
				makeRequest(res, get);
			}
		};

		return req;
	}

	// URL-encodes a query parameter value
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}


	/**
	 * Logs in with email and password. Any session cookie in the reply is stored by persistCookie.
	 */
	public ApiRequest<AccountData> newLoginReq(final String email, final String password) {
		ApiRequest<AccountData> req = new ApiRequest<AccountData>() {
			@Override
			void onExecute(ApiResponse<AccountData> res) throws Exception {
				JSONObject jsonReq = builder.createLogin(email, password);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/login");
				JSONObject jsonRes = loadJson(res, post, jsonReq);
				AccountData account = parser.parseAccountData(jsonRes);
				res.setResponseObject(account);
			}
		};

		return req;
	}

	/**
	 * Success is shown only by the status: the reply body is ignored, and a rejected password
	 * arrives as a status of 400 or higher.
	 */
	public ApiRequest<Void> newCheckPasswordReq(final String password) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				JSONObject jsonReq = builder.confirmPassword(password);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/check_password");
				makeRequest(res, post, jsonReq.toString());
			}
		};
		
		return req;
	}

	/**
	 * This overload and the next both PUT to passenger/account. This one sends only the new
	 * password body.
	 */
	public ApiRequest<Void> newUpdateAccountReq(final String newPassword) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				JSONObject jsonReq = builder.createUpdatePassword(newPassword);
				HttpPut put = newPut(this, getVersionedUrl(), "passenger/account");
				makeRequest(res, put, jsonReq.toString());
			}
		};
		
		return req;
	}

	/**
	 * Sends the edited name and email to the same account endpoint as the password change.
	 */
	public ApiRequest<Void> newUpdateAccountReq(final String name, final String email) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				JSONObject jsonReq = builder.editAccount(name, email);
				HttpPut put = newPut(this, getVersionedUrl(), "passenger/account");
				makeRequest(res, put, jsonReq.toString());
			}
		};
		
		return req;
	}

	/**
	 * Redeems a voucher or referral code. The code is the last path segment, encoded with
	 * Uri.encode, so "AB 12" is sent as "AB%2012". The returned "passenger_balance" is parsed as
	 * an int into the session; a non-integer value throws NumberFormatException.
	 */
	public ApiRequest<Void> newAddVoucherReq(final String code, final boolean isReferralCode) {
		ApiRequest<Void> req = new ApiRequest<Void>() {

			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				JSONObject jsonReq = builder.createVoucher(session, code);
				HttpPost post = newPost(this, getVersionedUrl(), "passenger",
				        isReferralCode ? "referral" : "voucher", Uri.encode(code));
				String balance = loadJson(res, post, jsonReq).getString("passenger_balance");
				if (balance != null) {
					session.setUserBalance(Integer.parseInt(balance));
				}
			}
		};

		return req;
	}

	/**
	 * Checks a code without redeeming it, using the same path as newAddVoucherReq. Success is
	 * simply the absence of an error status.
	 */
	public ApiRequest<Void> newCheckVoucherReq(final String code, final boolean isReferralCode) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				HttpGet get = newGet(this, getVersionedUrl(), "passenger",
				        isReferralCode ? "referral" : "voucher", Uri.encode(code));
				makeRequest(res, get);
			}
		};

		return req;
	}
	
	/**
	 * Searches for drivers near the first journey point and, when possible, prices the journey
	 * too. The result is placed on the response before the quote step, so the quote is set on that
	 * same object afterwards.
	 */
	public ApiRequest<SearchResult> newJobSearchReq(final Journey journey) {
		ApiRequest<SearchResult> req = new ApiRequest<SearchResult>() {
			@Override
			void onExecute(ApiResponse<SearchResult> res) throws Exception {
				final JourneyPoint start = journey.getJourneyPoint(0);
				
				final HttpGet get = newGet(this, getVersionedUrl(),
						"passenger/eta?lat=" + start.getLat() + "&lng=" + start.getLon() + "&ask=" + getEtaAskCount());
				
				// The increment happens before the reply arrives, so searches that fail still
				// count.
				incrementEtaAskCount();
				
				JSONObject driverJsonRes = loadJson(res, get);
				DriverDetails[] drivers = parser.parseDrivers(driverJsonRes);
				int eta = parser.parseEtaMillis(driverJsonRes);
				SearchResult result = new SearchResult(drivers, eta);
				res.setResponseObject(result);
				// A quote is fetched only when at least one driver was found and the journey's
				// points are complete. Otherwise the quote is set to -1.
				if (result.getNumDrivers() > 0 && journey.hasCompletePoints(null)) {
					JSONObject json = builder.createQuote(journey);
					HttpPost post = newPost(this, getVersionedPricePlace(), "price/quote");
					JSONObject quoteJsonRes = loadJson(res, post, json);
					result.setQuote(parser.parseQuote(quoteJsonRes));
				}
				else {
					result.setQuote(-1);
				}
			}
		};
		
		return req;
	}

	/**
	 * Records the time along with the increment, so the ten-minute reset is measured from the
	 * latest search.
	 */
	public static void incrementEtaAskCount() {
		lastEtaIncrement = new Date();
		etaAskCount++;
	}

	/**
	 * Resets only when strictly more than 600000 ms have passed since the last increment. At
	 * exactly ten minutes the count is kept; one millisecond later it becomes 0.
	 */
	public static int getEtaAskCount() {
		if (lastEtaIncrement != null) {
			final long timeDiff = System.currentTimeMillis() - lastEtaIncrement.getTime();
			if (timeDiff > 10 * 60 * 1000) {
				etaAskCount = 0;
			}
		}
		return etaAskCount;
	}

	/**
	 * This reply is a JSON array, not an object, so the body from makeRequest is parsed directly
	 * instead of through loadJson.
	 */
	public ApiRequest<List<Place>> newRecentPlacesReq() {
		ApiRequest<List<Place>> req = new ApiRequest<List<Place>>() {
			@Override
			void onExecute(ApiResponse<List<Place>> res) throws Exception {
				HttpGet get = newGet(this, getVersionedUrl(), "passenger/recent_places");
				JSONArray jsonRes = new JSONArray(makeRequest(res, get));
				Place[] places = parser.parsePlacesArray(jsonRes);
				res.setResponseObject(Arrays.asList(places));
			}
		};
		
		return req;
	}
	
	/**
	 * Fills the given PopularPlaces in two passes through the cache. The first pass reads the POI
	 * list and stores, for each placeType, an icon bitmap and a display name. The second pass
	 * loads the place addresses, calls places.clear(), and adds them sorted by formatted address
	 * line.
	 */
	public ApiRequest<Void> newPopularPlacesReq(final PopularPlaces places) {
		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				HttpGet poiGet = newGet(this, getVersionedPricePlace(), "static/pois.json");
				byte[] poiBytes = cache.loadBytes(poiGet, true);
				String poiString = new String(poiBytes, "utf-8");
				JSONArray poiArray = new JSONArray(poiString);
				for (int i = 0; i < poiArray.length(); i++) {
					JSONObject object = poiArray.getJSONObject(i);
					// Icon URLs are taken as given from the POI list. They get no session or
					// Authorization headers and are not registered with this ApiRequest.
					HttpGet iconGet = new HttpGet(object.getString("placeIcon"));
					byte[] bitmapBytes = cache.loadBytes(iconGet, false);
					// BitmapFactory returns null for bytes it cannot decode, so the stored bitmap
					// for a type can be null.
					Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
					String placeType = object.getString("placeType");
					String placeName = object.getString("placeDisplayName");
					places.putBitmap(placeType, bitmap);
					places.putName(placeType, placeName);
				}

				HttpGet placeGet = newGet(this, getVersionedPricePlace(), "place/addresses");
				byte[] bytes = cache.loadBytes(placeGet, true);
				JSONArray jsonRes = new JSONArray(new String(bytes, "utf-8"));
				Place[] placesArray = parser.parsePlacesArray(jsonRes);
				places.clear();
				
				// String.compareTo is case-sensitive, so upper-case address lines sort before
				// lower-case ones.
				Arrays.sort(placesArray, new Comparator<Place>(){
					@Override
					public int compare(Place placeOne, Place placeTwo) {
						String titleA = StringFormatters.formatAddressLine(placeOne);
						String titleB = StringFormatters.formatAddressLine(placeTwo);
						return titleA.compareTo(titleB);
					}
				} );

				for (Place popularPlace : placesArray) {
					places.addPopularPlace(popularPlace);
				}
			}
		};
		
		return req;
	}

    /**
     * Looks up to five places by name. With a location, the search is limited to a box reaching
     * about 80 km north, south, east and west of it. The local builder shadows the JsonBuilder
     * field. No HTTP call is made here, so the status is set to 200 by hand.
     */
    public ApiRequest<Place[]> newGeoCodeReq(final Context context, final String subString, final LatLng location) {

		ApiRequest<Place[]> req = new ApiRequest<Place[]>() {
			@Override
			void onExecute(ApiResponse<Place[]> res) throws Exception {
				Geocoder coder = new Geocoder(context, Locale.UK);
				List<Address> addresses;
				
				if (location != null) {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					// Bearings 0, 180, 90 and 270 give the north, south, east and west corners
					// that bound the box.
					builder.include(offset(location, 80000, 0));
					builder.include(offset(location, 80000, 180));
					builder.include(offset(location, 80000, 90));
					builder.include(offset(location, 80000, 270));
					LatLngBounds bounds = builder.build();
					addresses = coder.getFromLocationName(subString, 5, bounds.southwest.latitude, bounds.southwest.longitude,
							bounds.northeast.latitude, bounds.northeast.longitude);
				} else {
					addresses = coder.getFromLocationName(subString, 5);
				}
				
				if (addresses.size() > 0) {
                    final Address first = addresses.get(0);
                    final String mySearch = subString.replace(" ", "");
                    // Spaces are stripped on both sides and case is ignored, so "ab12cd" matches a
                    // postcode "AB1 2CD". A first result without a postcode compares against null,
                    // which is never equal.
                    if (mySearch.equalsIgnoreCase(first.getPostalCode() == null ? null : first.getPostalCode().replace(" ", ""))) {

                        // search was a postcode: list the addresses around it, without house numbers
                        addresses = coder.getFromLocation(first.getLatitude(), first.getLongitude(), 5);
                        for (Address address : addresses) {
                            address.setSubThoroughfare(null);
                        }
                    }
				}
				
				// An empty lookup gives an empty array, not null.
				Place[] googlePlaces = new Place[addresses.size()];
				
				for (int i = 0; i < addresses.size(); i++) {
					googlePlaces[i] = new Place(addresses.get(i));
				}
				
				res.setServerCode(HttpStatus.SC_OK);
				res.setResponseObject(googlePlaces);
			}
		};
		
		return req;
    }
    
    /**
     * Returns the point reached by travelling range metres at the given bearing in degrees on a
     * sphere of radius 6378137 m. For example, 80000 m is about 0.01254 rad, or 0.7187 degrees, so
     * heading north from latitude 51.5 gives about 52.22.
     */
    private static LatLng offset(LatLng source, double range, double bearing) {
    	double latA = Math.toRadians(source.latitude);
    	double lonA = Math.toRadians(source.longitude);
    	double angularDistance = range / 6378137.0;
    	double trueCourse = Math.toRadians(bearing);

    	double lat = Math.asin(
    		    Math.sin(latA) * Math.cos(angularDistance) +
    		    Math.cos(latA) * Math.sin(angularDistance) * Math.cos(trueCourse));

    	double dlon = Math.atan2(
    	        Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(latA),
    	        Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));

    	// Shifting by PI, taking the remainder by 2*PI and shifting back wraps an eastward
    	// overflow. Longitude 179.9 plus 0.72 degrees comes out near -179.38.
    	double lon = ((lonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;
    	
    	return new LatLng(Math.toDegrees(lat), Math.toDegrees(lon));
    }
    
	/**
	 * Reverse-geocodes the coordinates to at most two addresses and merges them into one Place,
	 * which is null when nothing is found.
	 */
	public ApiRequest<Place> newGeoCodeReq(final Context context, final double lat, final double lng) {

		ApiRequest<Place> req = new ApiRequest<Place>() {
			@Override
			void onExecute(ApiResponse<Place> res) throws Exception {
				List<Address> addresses = coder.getFromLocation(lat, lng, 2);
				Place[] googlePlaces = new Place[addresses.size()];
				
				for (int i = 0; i < addresses.size(); i++) {
					googlePlaces[i] = new Place(addresses.get(i));
				}
				
				res.setResponseObject(mergeAddresses(googlePlaces));
			}
		};
		
		return req;
	}

	/**
	 * Keeps the first result, topping it up from the second when present. A postcode that is null
	 * or shorter than five characters, such as "AB1", is replaced by the second result's postcode.
	 * A missing house number takes the second result's feature name, unless that feature is
	 * flagged as a duplicate. The array element itself is changed.
	 */
	private Place mergeAddresses(Place[] allResults) {
		Place place = null;
		if (allResults.length > 0) {
			String postcode = allResults[0].getPostCode();
			String subThorough = allResults[0].getSubThoroughfare();
			
			if (allResults.length > 1) {
				if (postcode == null || postcode.length() < 5) {
					allResults[0].setPostCode(allResults[1].getPostCode());
				}
				if (subThorough == null && !allResults[1].isFeatureDuplicate()) {
					allResults[0].setBuildingNameNumber(allResults[1].getFeatureName());
				}
			}
			place = allResults[0];
		}
		return place;
	}
 
	@SuppressWarnings("unchecked")
	private JSONObject getDirections(ApiRequest<?> req, ApiResponse<GoogleDirections> res, LatLng... latLngs) throws Exception {
		StringBuilder builder = new StringBuilder(context.getString(R.string.url_directions));
		
		for (int i = 0; i < latLngs.length; i++) {
		    LatLng latLng = latLngs[i];
			
			if (i == 0) {
				builder.append("origin=");
			}
			else if (i == latLngs.length - 1) {
				builder.append("destination=");
			}
			else {
				builder.append("waypoints=");
			}
			
			builder.append(latLng.latitude);
			builder.append(",");
			builder.append(latLng.longitude);
			builder.append("&");
		}
		
		builder.append("departure_time=");
		builder.append(System.currentTimeMillis() / 1000);
		
		builder.append("&sensor=true&units=metric&mode=driving");
		builder.append("&client=").append(context.getString(R.string.google_directions_client));
		
		String signedUrl = signRequest(context.getString(R.string.google_directions_signature), builder.toString());

	    // The signed URL is sent as a POST registered with the request, but without the session
	    // cookie or Authorization header that newPost would add.
	    final HttpPost post = new HttpPost(signedUrl);
		req.addRequest(post);
		return loadJson(res, post);
	}


    /**
     * Signs the path plus query with HMAC-SHA1, using the base64-decoded key. The URL-safe base64
     * signature is appended as the last query parameter, so nothing may be added to the URL after
     * signing.
     */
    private String signRequest(String key, String urlStr) throws Exception {
        URL url = new URL(urlStr);
        String resource = url.getPath() + '?' + url.getQuery();

        SecretKeySpec sha = new SecretKeySpec(Base64.decodeBase64(key), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(sha);
        byte[] sigBytes = mac.doFinal(resource.getBytes());
        String signature = Base64.encodeBase64URLSafeString(sigBytes);

        // The rebuilt URL keeps protocol, host and port, path and query, so only a fragment in
        // urlStr is not carried over.
        return url.getProtocol() + "://" + url.getAuthority() + resource + "&signature=" + signature;
    }
		
	/**
	 * Routes from the taxi's current position through the journey points still ahead. Once the
	 * journey has passed its first point, the route starts at the driver. A driver latitude or
	 * longitude of exactly 0 counts as unknown and ends the request with an error before any call
	 * is made.
	 */
	public ApiRequest<GoogleDirections> newInTaxiDirectionsReq(final Journey journey) {
		ApiRequest<GoogleDirections> req = new ApiRequest<GoogleDirections>() {
			@Override
			void onExecute(ApiResponse<GoogleDirections> res) throws Exception {
                DriverDetails driver = journey.getDriver();
				List<LatLng> latLngs = new ArrayList<LatLng>();
				if (journey.getNextInJourneyPointIndex() > 0) {
					if (driver.getLat() == 0 || driver.getLon() == 0) {
						res.setError(new IllegalStateException("Driver location is unknown"));
						return;
					}
					latLngs.add(new LatLng(driver.getLat(), driver.getLon()));
				}
				for (int i = journey.getNextInJourneyPointIndex(); i < journey.getNumJourneyPoints(); i++) {
				    JourneyPoint jp = journey.getJourneyPoint(i);
					latLngs.add(jp.getLatLng());
				}
				JSONObject result = getDirections(this, res, latLngs.toArray(new LatLng[0]));
				GoogleDirections dir = parser.parseGoogleDirections(result);
				res.setResponseObject(dir);
			}
		};

		return req;
	}
	
	/**
	 * Routes from the driver's reported position to the pickup point, the journey's first point.
	 * This path does not check the position for zero.
	 */
	public ApiRequest<GoogleDirections> newPickUpDirectionsReq(final Journey journey) {
		ApiRequest<GoogleDirections> req = new ApiRequest<GoogleDirections>() {
			@Override
			void onExecute(ApiResponse<GoogleDirections> res) throws Exception {
				DriverDetails details = journey.getDriver();
				LatLng driver = new LatLng(details.getLat(), details.getLon());
				JSONObject result = getDirections(this, res, driver,
						journey.getJourneyPoint(0).getLatLng());
				GoogleDirections dir = parser.parseGoogleDirections(result);
				res.setResponseObject(dir);
				
			}
		};
		
		return req;
	}
	
	/**
	 * Routes through every journey point in order, with the first as origin and the last as
	 * destination.
	 */
	public ApiRequest<GoogleDirections> newJourneyDirectionsReq(final Journey journey) {
		ApiRequest<GoogleDirections> req = new ApiRequest<GoogleDirections>() {
			@Override
			void onExecute(ApiResponse<GoogleDirections> res) throws Exception {
				List<LatLng> latLngs = new ArrayList<LatLng>();
				for (int i = 0; i < journey.getNumJourneyPoints(); i++) {
					JourneyPoint jp = journey.getJourneyPoint(i);
					latLngs.add(jp.getLatLng());
				}
				JSONObject result = getDirections(this, res, latLngs.toArray(new LatLng[0]));
				GoogleDirections dir = parser.parseGoogleDirections(result);
				res.setResponseObject(dir);
			}
		};
		
		return req;
	}
	
	/**
	 * Asks for messages after the model's last sequence number. The parser receives the same
	 * number.
	 */
	public ApiRequest<Message[]> newGetMessagesReq(final MessageModel msgModel) {

		ApiRequest<Message[]> req = new ApiRequest<Message[]>() {
			@Override
			void onExecute(ApiResponse<Message[]> res) throws Exception {
				JSONObject request = builder.createGetLatestMessages(msgModel.getLastMessageSequenceNum());
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/messages");
				JSONObject response = loadJson(res, post, request);
				Message[] messages = parser.parseMessages(response, msgModel.getLastMessageSequenceNum());
				res.setResponseObject(messages);
			}
		};
		
		return req;
	}

	/**
	 * Sends one message to the given driver and returns the messages in the reply, parsed after
	 * the model's last sequence number.
	 */
	public ApiRequest<Message[]> newSendMessageReq(final UserSession session, final String driverId,
			final Message message, final MessageModel msgModel) {

		ApiRequest<Message[]> req = new ApiRequest<Message[]>() {
			@Override
			void onExecute(ApiResponse<Message[]> res) throws Exception {
				JSONObject request = builder.createSendMessageToDriver(session, driverId,  message,
						msgModel.getLastMessageSequenceNum());
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/messages");
				JSONObject response = loadJson(res, post, request);
				Message[] messages = parser.parseMessages(response, msgModel.getLastMessageSequenceNum());
				res.setResponseObject(messages);
			}
		};

		return req;
	}
	
	/**
	 * Sends the rating as {"driverRating": n} in a PUT to the current job. Only the status
	 * matters.
	 */
	public ApiRequest<Void> newRateDriverReq(final int driverRating) {

		ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				JSONObject object = new JSONObject();
				object.put("driverRating", driverRating);
				HttpPut put = newPut(this, getVersionedUrl(), "passenger/job/current");
				makeRequest(res, put, object.toString());
			}
		};

		return req;
	}

	/**
	 * Asks the server to set up a call for the current job. The request has no body.
	 */
	public ApiRequest<Void> newCreateCallReq() {
		final ApiRequest<Void> req = new ApiRequest<Void>() {
			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				HttpPost post = newPost(this, getVersionedUrl(), "passenger/job/current/call");
				makeRequest(res, post);
			}
		};
			
		return req;
	}
		

	/**
	 * newGet, newPost and newPut all build the URL with getUrl, add the session and Authorization
	 * headers, and register the request with the ApiRequest before returning it.
	 */
	private HttpGet newGet(ApiRequest<?> req, String url, String... path) {
		HttpGet get = new HttpGet(getUrl(url, path));
		setBounceHeaders(get);
		req.addRequest(get);
		return get;
	}

	private HttpPost newPost(ApiRequest<?> req, String url, String... path) {
		HttpPost post = new HttpPost(getUrl(url, path));
		setBounceHeaders(post);
		req.addRequest(post);
		return post;
	}
	
	private HttpPut newPut(ApiRequest<?> req, String url, String... path) {
		HttpPut put = new HttpPut(getUrl(url, path));
		setBounceHeaders(put);
		req.addRequest(put);
		return put;
	}

	/**
	 * Adds the stored session cookie as an explicit Cookie header, on top of whatever the client's
	 * cookie store sends. Skips it when there is no session cookie.
	 */
	private void setBounceHeaders(HttpRequestBase request) {
		Cookie cookie = session.getPassengerSessionCookie();		
		if (cookie != null) {
		    request.addHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
		}

		request.addHeader("Authorization", context.getString(R.string.authorization_header));
	}
	
	/**
	 * Each segment is prefixed with "/" and inserted as given, so a code the user typed is encoded
	 * by the caller. For example, ("base", "passenger", "voucher", "X1") gives
	 * "base/passenger/voucher/X1".
	 */
	private String getUrl(String url, String... path) {
		StringBuilder pathStr = new StringBuilder();
		for (int i = 0; i < path.length; i++) {
			pathStr.append("/").append(path[i]);
		}
		return url + pathStr;
	}

	/**
	 * Rebuilds the local journey from the server by fetching the current job and then its driver.
	 * Both are handed to the parser with the server time offset, which the second GET has just
	 * refreshed.
	 */
	public ApiRequest<Void> restoreJourneyFromServer(final Journey journey) {
		ApiRequest<Void> req = new ApiRequest<Void>() {

			@Override
			void onExecute(ApiResponse<Void> res) throws Exception {
				HttpGet jobGet = newGet(this, getVersionedUrl(), "passenger/job/current");
				JSONObject job = loadJson(res, jobGet);
				if (!res.hasError()) {
					HttpGet driverGet = newGet(this, getVersionedUrl(), "passenger/job/current/driver");
					JSONObject driver = loadJson(res, driverGet);
					parser.restoreServerJourney(journey, job, driver, res.getServerTimeOffset());
					// Observers are told only after the journey has been filled in from both
					// replies.
					journey.notifyObservers();
				}				
			}
			
		};
		return req;
	}
}
