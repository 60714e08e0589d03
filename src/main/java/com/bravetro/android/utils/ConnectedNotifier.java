package com.bravetro.android.utils;

import android.app.Activity;
import android.text.Html;

import com.velrolio.sdk.VpnProfileManager;
import com.bravetro.android.activities.MainActivity;
import com.webroot.mobile.android.securewifi.R;

public class ConnectedNotifier {

    /**
     * Posts "connected to <location>" under NOTIFICATION_WIFI_ID, the id VpnUtils.cancelNotification
     * clears when the VPN disconnects; it leaves the lock notification alone. Tapping it opens the
     * main screen.
     */
    public static void show(Activity activity) {
        String location = Html.fromHtml(VpnProfileManager.getInstance(activity).getSelectedProfile().getName()).toString();
        VpnUtils.showNotification(activity, activity.getString(R.string.app),
                activity.getString(R.string.connected_to) + " " + location,
                VpnUtils.NOTIFICATION_WIFI_ID, MainActivity.class);
    }
}
