/*
 * Drawer row with a switch for web filtering, stored as the WEB_FILTERING preference, which is on
 * when unset. Toggling the switch logs an on or off analytics event, commits the value and asks
 * the hosting MainActivity to refresh the navigation drawer. The switch is disabled while the VPN
 * is connected or connecting; this is applied at construction and again whenever the owner calls
 * updateForVpnState.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.Application;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.android.securewifi.R;

public class WebFilteringDrawerItem extends DrawerItemView {

	SwitchCompat webFilteringSwitch;

	public WebFilteringDrawerItem(final Context context, VPNState vpnState) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.drawer_list_web_filtering, this);

		TextView brightCloudProtectTV = (TextView) findViewById(R.id.brightCloudProtectTextView);
		TextView brightCloudFilteringTV = (TextView) findViewById(R.id.brightCloudFilteringTextView);
		webFilteringSwitch = (SwitchCompat) findViewById(R.id.webFilteringSwitchCompat);

		brightCloudProtectTV.setTypeface(FontManager.titilliumRegular);
		brightCloudFilteringTV.setTypeface(FontManager.titilliumSemibold);
		// The switch is checked before its listener is attached, so seeding it from preferences
		// logs nothing and does not refresh the drawer.
		webFilteringSwitch.setChecked(Application.preferences.getBoolean("WEB_FILTERING", true));

		webFilteringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Analytics.logEvent(buttonView.getContext(), "settings_webfilter_on", null);
				} else {
					Analytics.logEvent(buttonView.getContext(), "settings_webfilter_off", null);
				}

				// commit writes synchronously, so the drawer refresh that follows sees the new
				// value.
				SharedPreferences.Editor editor = Application.preferences.edit();
				editor.putBoolean("WEB_FILTERING", isChecked);
				editor.commit();

				((MainActivity) context).refreshNavDrawer();
			}
		});

		updateForVpnState(vpnState);
	}

	public void updateForVpnState(VPNState vpnState) {
		if (webFilteringSwitch == null) {
			return;
		}

		// Any other state, including null, re-enables the switch.
		if (vpnState == VPNState.Connected || vpnState == VPNState.Connecting) {
			webFilteringSwitch.setEnabled(false);
		} else {
			webFilteringSwitch.setEnabled(true);
		}
	}
}
