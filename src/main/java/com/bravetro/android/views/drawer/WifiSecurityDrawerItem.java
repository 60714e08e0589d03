/*
 * Drawer row with two linked switches: auto-connect on Wi-Fi (VPN_AUTOCONNECT_ON_WIFI, on when
 * unset) and a lock, logged as the kill switch (VPN_LOCK_ON_WIFI, off when unset). The lock switch
 * is usable only while auto-connect is on; updateLockSwitch enforces this at construction and
 * after each auto-connect toggle. Turning auto-connect off unchecks and disables the lock on
 * screen without changing its stored value, so turning auto-connect back on restores the saved
 * lock state.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.bravetro.android.Application;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.VpnUtils;
import com.webroot.mobile.android.securewifi.R;

public class WifiSecurityDrawerItem extends DrawerItemView {

	private final Switch wifiSecuritySwitch, lockSecuritySwitch;
	/**
	 * Kept in a field so updateLockSwitch can detach it and reattach it around programmatic
	 * changes.
	 */
	private final CompoundButton.OnCheckedChangeListener lockSwitchListener;

	public WifiSecurityDrawerItem(final Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.drawer_list_wifi_security, this);

		wifiSecuritySwitch = (Switch) findViewById(R.id.wifi_security_switch);
		lockSecuritySwitch = (Switch) findViewById(R.id.lock_security_switch);

		wifiSecuritySwitch.setChecked(Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true));
		wifiSecuritySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Analytics.logEvent(buttonView.getContext(), "settings_autowifi_on", null);

					// Turning auto-connect on reports kill_switch_on only when the stored lock is
					// on; turning it off always reports kill_switch_off, since the lock then
					// becomes inactive.
					if (Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", false)) {
						Analytics.logEvent(buttonView.getContext(), "kill_switch_on", null);
					}
				} else {
					Analytics.logEvent(buttonView.getContext(), "settings_autowifi_off", null);
					Analytics.logEvent(buttonView.getContext(), "kill_switch_off", null);
				}

				// save the setting
				SharedPreferences.Editor editor = Application.preferences.edit();
				editor.putBoolean("VPN_AUTOCONNECT_ON_WIFI", isChecked);
				editor.commit();

				updateLockSwitch(isChecked);

				((MainActivity) context).refreshNavDrawer();
			}
		});

		lockSecuritySwitch.setChecked(Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", false));
		lockSwitchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Analytics.logEvent(buttonView.getContext(), "kill_switch_on", null);
				} else {
					Analytics.logEvent(buttonView.getContext(), "kill_switch_off", null);
				}

				// save the setting
				SharedPreferences.Editor editor = Application.preferences.edit();
				editor.putBoolean("VPN_LOCK_ON_WIFI", isChecked);
				editor.commit();

				// Turning the lock off by hand also stops the null VPN; this never runs from
				// updateLockSwitch, because the listener is detached there.
				if (!isChecked) {
					VpnUtils.stopNullVpn(getContext().getApplicationContext());
				}
			}
		};
		lockSecuritySwitch.setOnCheckedChangeListener(lockSwitchListener);
		updateLockSwitch(wifiSecuritySwitch.isChecked());
	}

	private void updateLockSwitch(boolean isAutoWifiChecked) {
		if (!isAutoWifiChecked) {
			// Set listener to null, unchecked, and disabled
			lockSecuritySwitch.setOnCheckedChangeListener(null);
			// Detaching the listener first keeps this programmatic uncheck from writing false to
			// VPN_LOCK_ON_WIFI or stopping the null VPN.
			lockSecuritySwitch.setChecked(false);
			lockSecuritySwitch.setEnabled(false);
		} else {
			// Set listener to null, then back to "preferences" value, and not
			// disabled
			lockSecuritySwitch.setOnCheckedChangeListener(null);
			lockSecuritySwitch.setChecked(Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", false));
			lockSecuritySwitch.setOnCheckedChangeListener(lockSwitchListener);
			lockSecuritySwitch.setEnabled(true);
		}
	}
}
