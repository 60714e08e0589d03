package com.bravetro.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bravetro.android.Application;
import com.webroot.mobile.android.securewifi.R;

/**
 * Reacts to network changes: on an insecure Wi-Fi it starts the automatic connection and the
 * internet lock, each under its own settings. Registered in the manifest for CONNECTIVITY_ACTION.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityChange";

    /**
     * Preference: true when the last VPN action was connect.
     */
    public static final String SETTING_LAST_CONNECTION_ACTION_KEY = "last_connection_action_connect";

    /**
     * Intent extra: only notify about an insecure Wi-Fi, without connecting.
     */
    public static final String NOTIFY_ONLY_KEY = "notify_only";

    /**
     * True while a connection asked for by the user is wanted; cleared when the user or the
     * service disconnects.
     */
    public static boolean autoConnectPending = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The VPN coming up or going down is itself a connectivity change; only the underlying
        // network matters here.
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (info != null && info.getType() == ConnectivityManager.TYPE_VPN) {
            return;
        }
        checkConnectivity(context, intent);
    }

    /**
     * Does nothing without a network or on a secure network. With NOTIFY_ONLY_KEY set it only
     * posts the Wi-Fi notification; otherwise connectVpnIfInsecure and startNullVpnIfInsecure
     * apply the login, auto-connect and lock settings themselves.
     */
    public static void checkConnectivity(Context context, Intent intent) {
        if (!VpnUtils.isNetworkConnected(context)) {
            Log.d(TAG, "No network");
            return;
        }
        if (VpnUtils.isWifiSecure(context)) {
            Log.d(TAG, "Network is secure");
            return;
        }
        if (intent.getBooleanExtra(NOTIFY_ONLY_KEY, false)) {
            if (!VpnUtils.isVpnActive(context)) {
                VpnUtils.showNotification(context, context.getString(R.string.activate_auto_wifi_protection), context.getString(R.string.in_order_to_activate_your_automatic_wifi_protection), VpnUtils.NOTIFICATION_WIFI_ID, null);
            }
            return;
        }
        VpnUtils.connectVpnIfInsecure(context, true, "wifi-security");
        VpnUtils.startNullVpnIfInsecure(context);
    }

    /**
     * True while a VPN network is connected.
     */
    public static boolean isVpnConnected() {
        ConnectivityManager cm = (ConnectivityManager) Application.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        return info != null && info.isConnected();
    }
}
