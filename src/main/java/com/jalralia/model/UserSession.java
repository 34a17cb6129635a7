/*
 * Keeps the passenger's login cookie and account details in private SharedPreferences named
 * "session", plus a recent-places list held only in memory. The constructor restores the cookie
 * saved by putCookie, and most setters write preferences and then notify Observable observers.
 * clearSession wipes every stored key at once.
 */
package com.jalralia.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalralia.json.AccountData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class UserSession extends Observable {
	public enum UserDataState {
		LOADING,
		LOADED,
		FAILED_TO_LOAD
	}
	private SharedPreferences prefs;
	private List<Place> recentPlaces = new ArrayList<Place>();
	private Cookie cookie;

	public UserSession(Context context) {
		prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
		// The cookie is rebuilt only when a name was stored; its value and path are read with it.
		if (prefs.contains("name")) {
			final BasicClientCookie cookie = new BasicClientCookie(
					prefs.getString("name", null), 
					prefs.getString("value", null));
			cookie.setPath(prefs.getString("path", null));
			this.cookie = cookie;
		}
	}

	public boolean hasPassengerSession() {
		return null != cookie;
	}

	public boolean isCashAccountSession() {
		// Both account-type checks return false until setAccountDetails has stored is-password, so
		// neither account kind is assumed before then.
		return prefs.contains("is-password") ? !prefs.getBoolean("is-password", false) : false;
	}

	public boolean isPasswordAccountSession() {
		return prefs.contains("is-password") ? prefs.getBoolean("is-password", false) : false;
	}

	public void clearSession() {
		SharedPreferences.Editor editor = prefs.edit();
		// Removes all keys, including account details and the cookie fields, so a later
		// constructor restores no cookie.
		editor.clear();
		editor.commit();
		cookie = null;
		// setChanged must come before notifyObservers, or Observable sends nothing.
		setChanged();
		notifyObservers();
	}

	public Cookie getPassengerSessionCookie() {
		return cookie;
	}

	public void putCookie(List<Cookie> cookies) {
		for (Cookie cookie : cookies) {
			// Only the cookie named PassengerSession is kept and persisted; if several match, the
			// last one wins. Observers are notified even when none matched.
			if ("PassengerSession".equals(cookie.getName())) {
				this.cookie = cookie;
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("name", cookie.getName());
				editor.putString("value", cookie.getValue());
				editor.putString("path", cookie.getPath());
				editor.commit();
			}
		}
		setChanged();
		notifyObservers();
	}

	public boolean hasCardRegistered() {
		return prefs.getBoolean("user-hascard", false);
	}

	public void setAccountDetails(AccountData data) {
		SharedPreferences.Editor editor = prefs.edit();
		// Stores every account field in one edit, so a single commit and a single notification
		// cover them all.
		editor.putBoolean("is-password", data.isPasswordAccount());
		editor.putString("user-name", data.getName());
		editor.putString("user-mobile", data.getMobile());
		editor.putString("user-email", data.getEmail());
		editor.putString("user-id", data.getPassengerId());
		editor.putBoolean("user-hascard", data.isCardRegistered());
		editor.putString("user-postcode", data.getPostcode());
		editor.putString("card-digits", data.getCardDigits());
		editor.putInt("card-month", data.getCardExpiresMonth());
		editor.putInt("card-year", data.getCardExpiresYear());
		editor.putInt("user-balance", data.getBalance());
		editor.putString("current-job-id", data.getCurrentJobId());
		editor.commit();
		setChanged();
		notifyObservers();
	}

	public boolean hasCurrentJobId() {
		String currentJobId = getCurrentJobId();
		// An empty id counts as no current job.
		return null != currentJobId && !currentJobId.isEmpty();
	}

	public void clearCurrentJobId() {
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the job id without notifying observers.
		editor.remove("current-job-id");
		editor.commit();
	}

	public String getCurrentJobId() {
		return prefs.getString("current-job-id", null);
	}

	public void setPassengerReferralCode(String referralCode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user-referral-code", referralCode);
		editor.commit();
		setChanged();
		notifyObservers();
	}

	/**
	 * Overload that updates only the stored user name.
	 */
	public void setAccountDetails(String name) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user-name", name);
		editor.commit();
		setChanged();
		notifyObservers();
	}

	public void setAccountLocked(boolean locked) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("account-locked", locked);
		editor.commit();
		setChanged();
		notifyObservers();
	}

	// Keeps at most the first five distinct places, in their original order.
	public void setRecentPlaces(List<Place> places) {
		List<Place> set = new ArrayList<Place>();
		// Duplicates are decided by Place.equals, so places with the same address text but
		// different coordinates collapse to the first one; seven places with one repeat leave six,
		// trimmed to five.
		set.addAll(new LinkedHashSet<Place>(places));
		if (set.size() > 5) set = set.subList(0, 5);
		this.recentPlaces = set;
	}

	public void setUserBalance(Integer balance) {
		// Updates the stored balance without notifying observers; the Integer is unboxed for
		// storage.
		prefs.edit().putInt("user-balance", balance).commit();
	}

	public boolean hasNegativeBalance() {
		// A missing balance reads as 0 and so is not negative.
		return getBalance() < 0;
	}

	public List<Place> getRecentPlaces() {
		return recentPlaces;
	}

	public String getUserReferralCode() {
		return prefs.getString("user-referral-code", null);
	}

	public Integer getBalance() {
		return prefs.getInt("user-balance", 0);
	}

	public String getUserID() {
		return prefs.getString("user-id", null);
	}

	public String getUserName() {
		return prefs.getString("user-name", null);
	}

	public String getUserMobile() {
		return prefs.getString("user-mobile", null);
	}

	public String getUserEmail() {
		return prefs.getString("user-email", null);
	}

	public String getCardDigits() {
		return prefs.getString("card-digits", null);
	}

	public int getCardExpiresMonth() {
		return prefs.getInt("card-month", 0);
	}

	public int getCardExpiresYear() {
		return prefs.getInt("card-year", 0);
	}

	public String getUserPostcode() {
		return prefs.getString("user-postcode", null);
	}
}
