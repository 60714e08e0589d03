/*
 * Keeps one shared, per-user SharedPreferences file and derives the time left before account
 * expiry. updateUser must run first, since the prefs stay null until then. saveExpiredDate stores
 * the expiry time from a response header, and the getters compute days or hours until that time.
 */
package com.bravetro.android.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;

public class UserSession {
	private static final String logTag = "a";
	
	private static UserSession instance;
	/**
	 * Static and shared by all callers, and replaced on each updateUser call.
	 */
	private static SharedPreferences prefs;
	
	public static UserSession getInstance(Context ctx) {
		if (instance == null) {
			instance = new UserSession();
		}
		return instance;
	}
	
	public void updateUser(Context ctx, String email) {
		Log.d(logTag, "updateUser is called");
		// The file is named per email with "@" changed to ".". A null email uses "noUsername".
		prefs = ctx.getSharedPreferences("com.bravetro.user." + (email == null ? "noUsername" : email.replace("@", ".")), ctx.MODE_PRIVATE);
	}
	
	public SharedPreferences getPrefs() {
		return prefs;
	}
	
	public void saveExpiredDate(Headers headers) {
		String expiredAt = headers.get("X-SVPNAPI-Account-Expired-Date");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		try {
			// A missing header or a different format makes this throw. The error is logged and the
			// stored value is left unchanged.
			Date parsedDate = f.parse(expiredAt);
			getPrefs().edit().putLong("expiredDateTime", parsedDate.getTime()).apply();
		} catch (Exception e) {
			Log.e(logTag, "Error parsing last expired date");
		}
	}
	
	public Long getDaysLeft() {
		long timestamp = getPrefs().getLong("expiredDateTime", 0);
		// A value of 0 means nothing was stored, so null is returned. Long division truncates
		// toward zero, so 36 hours left gives 1 day, and a past date gives zero or a negative
		// number.
		return timestamp != 0 ? (timestamp - new Date().getTime())/1000/60/60/24 : null;
	}
	
	
	public Long getHoursLeft() {
		long timestamp = getPrefs().getLong("expiredDateTime", 0);
		return timestamp != 0 ? (timestamp - new Date().getTime())/1000/60/60 : null;
	}
}
