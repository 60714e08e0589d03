/*
 * Resolves link templates into Uris by filling in a domain placeholder and a credential token, and
 * opens named links through OpenUrlTask. The domain starts with a built-in default, but a one-shot
 * latch makes getDomain block until setDomain or restoreDomain has run once; after that, every
 * wait returns at once. The token is built from an email and password, hashed with NtHash, and
 * Base64-encoded in two layers.
 */
package com.velrolio.sdk.web;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.velrolio.sdk.ConversionTracker;
import com.velrolio.sdk.UserSession;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.web.hash.NtHash;

import java.util.concurrent.CountDownLatch;

public class LinkHelper {
	private static String domain;
	/**
	 * Has a count of one, released by the first setDomain call and never reset, so later setDomain
	 * calls only change the value.
	 */
	private static CountDownLatch domainLatch;
	static {
		domain = "www.bravetro.com";
		domainLatch = new CountDownLatch(1);
	}
	
	public static void setDomain(String domain) {
		LinkHelper.domain = domain;
		domainLatch.countDown();
	}
	
	public static String getDomain() {
		return awaitDomain(true);
	}
	
	public static String awaitDomain(boolean wait) {
		if (wait) {
			try {
				domainLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return domain;
	}

	public static Uri buildLink(String linkUrl, String email, String password, boolean waitForDomain) {
		if (linkUrl == null) 
			linkUrl = "";
		
		if (linkUrl.contains("{$domainname}")) {
			String domain = awaitDomain(waitForDomain);
			linkUrl = linkUrl.replace("{$domainname}", domain);
			linkUrl = linkUrl.replace("www.www.", "www.");
		}
		
		if (linkUrl.contains("{token}")) {
			// The current session's credentials are used only when both arguments are null; a
			// single null is passed on and produces the null token.
			if (email == null && password == null) {
				UserSession currentUser = UserSession.fromCurrentUser();
				email = currentUser.getUsername();
				password = currentUser.getPassword();
			}
			linkUrl = linkUrl.replace("{token}", buildTokenParam(email, password));
		}
		
		return Uri.parse(linkUrl);
	}
	
	public static void openLink(String linkName, Activity activity) {
		if (linkName.equals("upgradeLink")) {
			ConversionTracker.reportRemarketingConversion(activity);
		}
		OpenUrlTask openUrlTask =  new OpenUrlTask(
				activity, 
				VpnManager.getInstance().getUsername(), 
				VpnManager.getInstance().getPassword(), 
				false);
		openUrlTask.execute(linkName);
	}
	
    private static String buildTokenParam(final String username, final String password) {
        String tokenParam = null;

        if (username == null || password == null) {
        	tokenParam = "token=andr_null_token";
        } else if (username.isEmpty() || password.isEmpty()) {
        	tokenParam = "token=andr_empty_token";
        } else {
	        final String ntpass = NtHash.hashPassword(password);
	        // Username and hash are each Base64-encoded, joined with ";", and the pair is encoded
	        // again; NO_WRAP keeps newlines out of the query value.
	        final String pair = Base64.encodeToString((Base64.encodeToString(username.getBytes(), Base64.NO_WRAP) + ";" + Base64.encodeToString(ntpass.getBytes(), Base64.NO_WRAP)).getBytes(), Base64.NO_WRAP);
	        tokenParam = "token=" + pair;
        }
        return tokenParam;
    }
	
    public static void saveDomain(Bundle outState) {
		outState.putString("acessibleDomain", domain);
	}
    
    public static void restoreDomain(Bundle savedInstance) {
    	String domain = savedInstance.getString("acessibleDomain");
    	// Going through setDomain also releases the latch, so later lookups do not block.
    	LinkHelper.setDomain(domain);
	}
}
