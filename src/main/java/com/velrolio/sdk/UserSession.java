/*
 * Wraps a Parse user together with a process-wide email and password pair, and answers username,
 * password, product type and share-link queries. setCredentials and loadCredentials fill the
 * static pair, and each constructor call copies it, so a session keeps the values present when it
 * was built. getShareLink falls back to building a link from LinkHelper's domain, which can block
 * until a domain has been set.
 */
package com.velrolio.sdk;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.parse.ParseUser;
import com.velrolio.sdk.web.LinkHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserSession {
	private static final String TAG = "e";
	/**
	 * Static pair shared by every session; saveCredentials and loadCredentials move it into and
	 * out of a Bundle.
	 */
	private static String sharedEmail = null;
	private static String sharedPassword = null;

	private final String fallbackUsername;
	private final String fallbackPassword;

	private ParseUser user;

	public UserSession(ParseUser user) {
		this.user = user;
		this.fallbackUsername = sharedEmail;
		this.fallbackPassword = sharedPassword;
	}

	public static UserSession fromCurrentUser() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser == null) {
			return null;
		}
		return new UserSession(currentUser);
	}

	public static void setCredentials(String email, String password) {
		UserSession.sharedEmail = email;
		UserSession.sharedPassword = password;
	}

	/**
	 * The Parse username wins; the construction-time email snapshot is used only when the user or
	 * its username is null.
	 */
	public String getUsername() {
		if (user != null && user.getUsername() != null) {
			return user.getUsername();
		}
		return fallbackUsername;
	}

	public String getPassword() {
		return fallbackPassword;
	}

	public ProductType getProductType() {
		if (user == null) return ProductType.UNDEFINED;
		// A user whose data is not fetched, or that lacks the key, is treated as UNDEFINED rather
		// than read.
		if (!user.isDataAvailable() || !user.containsKey("vpnProductType")) {
			return ProductType.UNDEFINED;
		}
		String productType = user.getString("vpnProductType");
		if (productType == null) return ProductType.UNDEFINED;

		// The field stores the type as a decimal string, so "2" becomes fromInt(2); a non-numeric
		// value makes parseInt throw NumberFormatException.
		return ProductType.fromInt(Integer.parseInt(productType));
	}

	public static void saveCredentials(Bundle bundle) {
		bundle.putString("user_email", sharedEmail);
		bundle.putString("user_password", sharedPassword);
	}
	
	public static void loadCredentials(Bundle bundle) {
		sharedEmail = bundle.getString("user_email");
		sharedPassword = bundle.getString("user_password");
	}

	public String getShareLink() {
		String shareLinkUrl;
		shareLinkUrl = user.getString("shareLink");
		if (shareLinkUrl != null && 0 < shareLinkUrl.length()) {
			return shareLinkUrl;
		}

		String link = null;
		try {
			// Example: userid "42" gives "42:", which encodes to "NDI6", so the link ends in
			// rtoken=NDI6; any '=' padding is URL-encoded as %3D.
			link = "https://www." + LinkHelper.getDomain() + "/?rtoken=" + URLEncoder.encode(base64Encode(user.getString("userid") + ":"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Couldn't generate share link.", e);
		}
		return link;
	}

	private String base64Encode(final String s) throws UnsupportedEncodingException {
		// Base64.DEFAULT ends its output with a newline, which trim strips before the value is
		// URL-encoded.
		return Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT).trim();
	}
}
