/*
 * Background task that turns a link name or a Uri into a browser intent. A String argument is
 * looked up in VpnManager's config, or, for "editSubscriptionLink", replaced by a fixed template.
 * It is then filled in by LinkHelper.buildLink with the credentials and wait flag given to the
 * constructor; a Uri is used as it is.
 */
package com.velrolio.sdk.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velrolio.sdk.Resources2;
import com.velrolio.sdk.VpnManager;

public class OpenUrlTask extends AsyncTask {
	private final Activity activity;
	private String email = null;
	private String password = null;
	private boolean waitForDomain = true;

	@Override
	protected Object doInBackground(final Object[] urls) {
		return openUrl(urls);
	}

	public OpenUrlTask(final Activity activity, final String email, final String password, final boolean waitForDomain) {
		this.activity = activity;
		this.email = email;
		this.password = password;
		this.waitForDomain = waitForDomain;
	}

	protected Void openUrl(final Object... urls) {
		Uri link = null;
		// Only the first argument is read.
		if (urls[0] instanceof Uri) {
			link = (Uri) urls[0];
		}
		if (urls[0] instanceof String) {
			final String linkName = (String) urls[0];
			String urlStr = null;
			if (!"editSubscriptionLink".equals(linkName)) {
				urlStr = VpnManager.getInstance().getConfigString(linkName, null);
			} else {
				urlStr = "https://www.{$domainname}/api/autoclientarealogin.php?{token}&desturl=board/upgrade";
			}
			// A link name with no configured URL ends the task without opening anything.
			if (urlStr == null) return null;
			// With waitForDomain true, this can block on LinkHelper's domain latch; the block
			// falls on the task's background thread.
			link = LinkHelper.buildLink(urlStr, email, password, waitForDomain);
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, link);
			activity.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			// A toast needs a looper thread; this runs on the task's background thread.
			activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(Resources2.Strings.please_install_web_browser), Toast.LENGTH_LONG).show());
		}
		return null;
	}
}
