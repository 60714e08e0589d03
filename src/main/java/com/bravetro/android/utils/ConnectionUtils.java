package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velrolio.sdk.VpnManager;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.receivers.ExpiredReceiver;

/**
 * Tears down the VPN and the session on logout, and routes the user to the next screen.
 */
public class ConnectionUtils {

    /**
     * Stops the VPN and the internet lock and the periodic account check, and forgets that the
     * last action was connect. An expired account keeps its session and opens the main screen in
     * its expired state; otherwise the session and VPN keys are cleared and the login screen opens,
     * also after the task was removed.
     */
    public static void handleLogout(Context context, boolean accountExpired, boolean fromTaskRemoved) {
        VpnUtils.stopNullVpn(context);
        VpnUtils.disconnectVpn(context);
        ExpiredReceiver.cancelAlarm(context);
        Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, false).apply();
        ConnectivityChangeReceiver.autoConnectPending = false;

        if (!accountExpired) {
            AppSettings.setJwt(null, true);
            AppSettings.setSessionToken(null, true);
            AppSettings.setAccessKey(null, true);
            AppSettings.setSecretKey(null, true);
            VpnManager.getInstance().setUsername(null);
            VpnManager.getInstance().setPassword(null);
            Application.subscribed = false;
        }

        if (accountExpired) {
            ActivityLauncher.startMainActivityForResult(context, true, true, false);
        } else {
            ActivityLauncher.startLoginActivity(context, true, false);
        }
    }

    /**
     * Ends the session on the server as well, then logs out locally. The server call reports no
     * error dialog.
     */
    public static void signOut(Activity activity, boolean accountExpired, boolean fromTaskRemoved) {
        ApiUtils.logout(activity, true);
        handleLogout(activity, accountExpired, fromTaskRemoved);
    }

    /**
     * Disconnects from the main screen after the caller has ended the session. The main view is
     * hidden first so it cannot be used while the next screen opens; the new task then replaces
     * the activity.
     */
    public static void disconnect(Activity activity, View mainView, boolean accountExpired) {
        if (mainView != null) {
            mainView.setVisibility(View.INVISIBLE);
        }
        VpnManager.getInstance().disconnectVpn();
        handleLogout(activity, accountExpired, false);
    }

    /**
     * Drops the running connection and internet lock. With connect set, it connects again under the
     * auto-connect rules, which apply the login and setting checks when checkSettings is set.
     */
    public static void reconnect(Context context, boolean connect, boolean checkSettings) {
        VpnUtils.stopNullVpn(context);
        VpnUtils.disconnectVpn(context);
        if (connect) {
            VpnUtils.connectVpnIfInsecure(context, checkSettings, "reconnect");
        }
    }
}
