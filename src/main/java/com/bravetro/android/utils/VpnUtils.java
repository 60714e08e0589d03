/*
 * Static helpers that decide when to start or stop VPN protection on Wi-Fi and that post the
 * matching notifications. Connection checks (isNetworkConnected, isWifiSecure, isVpnActive,
 * hasVpnPermission) gate two paths. connectVpn sends a command intent to VpnDispatcherService.
 * startNullVpn checks preferences and then launches a background probe, which dispatches the
 * Internet Lock command once ConnectivityChangeReceiver reports a VPN connection while Wi-Fi is
 * still insecure. Shared static state is the probeRunning flag, which guards against a second
 * probe loop, plus fixed notification ids that let the Wi-Fi and lock notifications sit side by
 * side or replace themselves.
 */
package com.bravetro.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velrolio.sdk.NullVPNService;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.VpnDispatcherService;
import com.bravetro.android.activities.DispatchActivity;
import com.bravetro.android.activities.MainActivity;
import com.webroot.mobile.android.securewifi.R;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VpnUtils {
    public static String LOG_TAG = "ReceiverUtils";

    /**
     * Fixed notification ids: posting again with the same id replaces the notification already
     * shown, so the Wi-Fi prompt and the lock notice each occupy one slot and can be shown
     * together.
     */
    public static int NOTIFICATION_WIFI_ID = 12346;
    public static int NOTIFICATION_LOCK_ID = 12347;
    public static int NOTIFICATION_VPN_ID = 12348;

    private static boolean userExpired = false;
    /**
     * True while a waitForProbe loop runs. It is set on the caller's thread and cleared in the
     * probe's finally block, so a finished or failed probe lets a new one start.
     */
    private static boolean probeRunning = false;

    /**
     * Starts the VPN through VpnDispatcherService only when no tun0 interface is up, a Wi-Fi or
     * mobile network is connected, and VPN consent exists; each failed check returns early. The
     * source string is passed on to the service as an extra.
     */
    public static void connectVpn(Context context, String source) {
        Log.i(LOG_TAG, "Action: connectVPN");

        if (isVpnActive(context)) {
            Log.i(LOG_TAG, "Was going to connectVPN but it's already active");
            return;
        }
        if (!isNetworkConnected(context)) {
            Log.i(LOG_TAG, "Was going to connectVPN but there's no network connection");
            // The VPN was just found inactive, so in practice this only clears the Wi-Fi
            // notification and then returns inside disconnectVpn.
            disconnectVpn(context);
            return;
        }

        if (!hasVpnPermission(context)) {
            // Without consent the service is not started; instead a notification that opens
            // MainActivity asks the user to turn protection on.
            showNotification(context, context.getString(R.string.activate_auto_wifi_protection), context.getString(R.string.in_order_to_activate_your_automatic_wifi_protection), NOTIFICATION_WIFI_ID, MainActivity.class);
            return;
        }
        // Posted under the same id as the permission prompt, so it replaces that prompt if it is
        // showing.
        showNotification(context, context.getString(R.string.wifi_security_enabled), context.getString(R.string.you_just_connected_to_unsecured_hotspot_bravetro, context.getString(R.string.app)), NOTIFICATION_WIFI_ID, DispatchActivity.class);

        Intent intent = new Intent(context, VpnDispatcherService.class);
        VpnDispatcherService.setState(1);

        Bundle extras = new Bundle();
        extras.putInt("vpn_command", 1);
        extras.putString("source", source);
        intent.putExtras(extras);

        // From Android O a background startService call can throw, so startForegroundService is
        // used there; earlier versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Entry point for automatic connection. With checkSettings true it requires a stored secret
     * key and the VPN_AUTOCONNECT_ON_WIFI preference, which is true when unset; with false those
     * gates are skipped. It then connects only when the current Wi-Fi is judged insecure and no
     * tunnel is up.
     */
    public static void connectVpnIfInsecure(Context context, boolean checkSettings, String source) {
        Log.i(LOG_TAG, "Action: connectVPNIfInsecure(" + checkSettings + ")");

        if (checkSettings) {
            if (!isLoggedIn(context)) {
                Log.e(LOG_TAG, "Not logged in -- not starting VPN");
                return;
            }
            if (!Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true)) {
                Log.e(LOG_TAG, "Wifi autoconnect was disabled, ignoring connectVPNIfInsecure");
                return;
            }
            Log.d(LOG_TAG, "SETTING_VPN_AUTOCONNECT enabled, continuing with connectVPNIfInsecure");
        }
        else {
            Log.d(LOG_TAG, "Skipping options check");
        }

        if (isWifiSecure(context)) {
            Log.d(LOG_TAG, "Wifi was secure, not connecting");
            return;
        }
        if (isVpnActive(context)) {
            Log.d(LOG_TAG, "VPN is already active, ignoring");
            return;
        }
        connectVpn(context, source);
    }

    /**
     * Always removes the Wi-Fi notification first, even when nothing else needs doing. It then
     * sends command 2 to VpnDispatcherService only if a tun0 interface is up. Unlike connectVpn,
     * it does not call VpnDispatcherService.setState.
     */
    public static void disconnectVpn(Context context) {
        cancelNotification(context);

        if (!isVpnActive(context)) {
            Log.i(LOG_TAG, "Was going to disconnectVPN but we don't need to -- VPN not active");
            return;
        }
        Log.i(LOG_TAG, "Action: disconnectVPN");
        Intent intent = new Intent(context, VpnDispatcherService.class);
        intent.putExtra("vpn_command", 2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Cancels only NOTIFICATION_WIFI_ID; the Internet Lock notification under NOTIFICATION_LOCK_ID
     * stays until it is tapped or dismissed.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_WIFI_ID);
    }

    /**
     * VpnService.prepare returns null once the user has consented to this app acting as a VPN, and
     * a consent-dialog Intent otherwise. That intent is not launched here; it only serves as a
     * yes/no answer.
     */
    public static boolean hasVpnPermission(Context context) {
        Log.d(LOG_TAG, "Checking for VPN permission");
        Intent intent = VpnService.prepare(context.getApplicationContext());
        if (intent == null) {
            Log.d(LOG_TAG, "Got it!");
            return true;
        } else {
            Log.d(LOG_TAG, "Don't have it!");
            return false;
        }
    }

    /**
     * Judges VPN state purely by interface name: the result is true only when an interface named
     * exactly tun0 is up. A VPN on any other interface name reads as inactive, and any exception
     * while listing interfaces is reported as inactive.
     */
    public static boolean isVpnActive(Context ctx) {
        List<String> upInterfaces = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp())
                    upInterfaces.add(ni.getName());
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Couldn't get network list");

            return false;
        }

        // an up tun0 interface means a VPN tunnel is established
        boolean tunPresent = upInterfaces.contains("tun0");
        if (tunPresent)
            Log.d(LOG_TAG, "VPN is active");
        else
            Log.d(LOG_TAG, "VPN is inactive");

        return tunPresent;
    }

    /**
     * Starts the Internet Lock path only when isWifiSecure reports false; startNullVpn then
     * applies its own preference, network and permission checks.
     */
    public static void startNullVpnIfInsecure(Context ctx) {
        Log.d(LOG_TAG, "startNullVPNIFInsecure()");
        if (!isWifiSecure(ctx)) {
            Log.d(LOG_TAG, "We are insecure!");
            startNullVpn(ctx, null, false);
        }
    }

    /**
     * VPN_LOCK_ON_WIFI and VPN_AUTOCONNECT_ON_WIFI both default to true when unset. If either is
     * off, or no Wi-Fi or mobile network is connected, the null VPN is stopped instead. When
     * consent is missing, it only posts the activation prompt (which opens MainActivity, since the
     * class passed is null) and leaves any running null VPN as it is.
     */
    public static void startNullVpn(Context ctx, String name, boolean skipDelay) {
        Log.e(LOG_TAG, "in startNullVPN()");

        if (!Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", true)) {
            Log.e(LOG_TAG, "Internet Lock (Kill Switch) was disabled, ignoring");
            stopNullVpn(ctx);
            return;
        } else {
            Log.d(LOG_TAG, "Internet Lock (Kill Switch) setting enabled, continuing");
        }
        if (!Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true)) {
            Log.e(LOG_TAG, "Wifi autoconnect was disabled, ignoring nullvpn");
            stopNullVpn(ctx);
            return;
        } else {
            Log.d(LOG_TAG, "SETTING_VPN_AUTOCONNECT enabled, continuing");
        }
        if (!isNetworkConnected(ctx)) {
            Log.e(LOG_TAG, "Internet was not connected, ignoring nullvpn");
            stopNullVpn(ctx);
            return;
        }
        if (!hasVpnPermission(ctx)) {
            showNotification(ctx,ctx.getString(R.string.activate_auto_wifi_protection),ctx.getString(R.string.in_order_to_activate_your_automatic_wifi_protection), NOTIFICATION_WIFI_ID, null);
            return;
        }

        // The lock is not started here; the probe thread decides when to dispatch it.
        waitForProbe(ctx);
    }

    /**
     * Starts a background thread that polls until one of three things happens: Wi-Fi becomes
     * secure, the network drops, or a VPN connection is reported while Wi-Fi is still insecure.
     * Only the last case activates the Internet Lock. Elapsed time is counted in whole seconds
     * from startTime.
     */
    private static void waitForProbe(Context context) {
        final long startTime = new Date().getTime() / 1000;

        // Wi-Fi checks use the application context, while network checks and the lock dispatch use
        // the caller's context captured by the thread.
        final Context appContext = Application.appContext;

        // A call made while a probe is looping returns at once, so a repeated call does not start
        // a second loop.
        if (probeRunning) {
            Log.d(LOG_TAG, "Ignoring waitForProbe -- already underway");
            return;
        }

        Log.e(LOG_TAG, "starting in waitForProbe()");
        probeRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If Wi-Fi is already secure, the loop body never runs and the finally block
                // clears the flag at once.
                boolean insecure = !isWifiSecure(appContext);
                Log.e(LOG_TAG, "probeRunning! " + insecure);

                try {
                    while (insecure && isNetworkConnected(context)) {
                        insecure = !isWifiSecure(appContext);

                        if (ConnectivityChangeReceiver.isVpnConnected() && insecure && probeRunning) {
                            Log.d(LOG_TAG, "Probe success");
                            activateInternetLock(context);
                            probeRunning = false;
                            // Success stores true under SETTING_LAST_CONNECTION_ACTION_KEY, and
                            // each failed pass below stores false, so the key holds the outcome of
                            // the latest pass.
                            Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, true).apply();
                            return;
                        }

                        Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, false).apply();
                        Log.e(LOG_TAG, "probe failed");
                        // back off the longer the probe has been running
                        long seconds = (new Date().getTime() / 1000) - startTime;
                        // The delay grows with elapsed time: 1 s for the first 15 s, 2 s after 15
                        // s, 10 s after 60 s, and 60 s after 15 minutes. For example, 90 s into
                        // the probe the checks run 10 s apart.
                        int delay = 1;
                        if (seconds > 15)
                            delay = 2;
                        if (seconds > 60)
                            delay = 10;
                        if (seconds > 60 * 15)
                            delay = 60;

                        delay *= 1000; //convert to milliseconds

                        try {
                            Log.d(LOG_TAG, "probe delay = " + delay);
                            // An interrupt only cuts this sleep short; the loop then goes on to
                            // its next check.
                            Thread.sleep(delay);
                        } catch (Exception ex) {
                            //NOOP
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    Log.d(LOG_TAG, "Probe ended");
                    // Runs on every exit, including the success return and any exception, so a
                    // later startNullVpn can start a fresh probe.
                    probeRunning = false;
                }
            }
        }).start();
    }

    /**
     * Sets the dispatcher state and sends command 3 to VpnDispatcherService, with an empty string
     * under NullVPNService.EXCLUDE_EXTRA_KEY. It then posts the lock notice under its own id, so
     * that notice does not replace the Wi-Fi notification.
     */
    private static void activateInternetLock(Context context) {
        VpnDispatcherService.setState(1);
        Intent intent = new Intent(context, VpnDispatcherService.class);
        intent.putExtra("vpn_command", 3);
        intent.putExtra(NullVPNService.EXCLUDE_EXTRA_KEY, "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        showNotification(context, context.getString(R.string.internet_lock_activated), context.getString(R.string.internet_traffic_is_stopped), NOTIFICATION_LOCK_ID, null);

        Log.e(LOG_TAG,"service dispatched");
    }

    /**
     * Delegates to NullVPNService.stopVpn; startNullVpn calls it whenever one of its setting or
     * network checks fails.
     */
    public static void stopNullVpn(Context ctx) {
        NullVPNService.stopVpn(ctx);
    }

    /**
     * Builds a dismissible notification whose tap opens activityClass, or MainActivity when that
     * is null, with a fromNotification extra; SINGLE_TOP reuses the activity if it is already on
     * top. Posting with an id that is already shown replaces that notification.
     */
    public static void showNotification(Context context, String title, String text, int id, Class<?> activityClass) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = buildNotification(context, title, text, false);
        if (activityClass == null) {
            activityClass = MainActivity.class;
        }
        Intent resultIntent = new Intent(context, activityClass);
        resultIntent.putExtra("fromNotification", true);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification aimed at the same
        // activity reuses one PendingIntent and overwrites its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        Notification notification = builder.getNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Looks up the platform's right_icon view id by name. getIdentifier returns 0 when no
            // such id exists, and then the views are left unchanged; otherwise that view is hidden
            // in whichever of the normal, heads-up and expanded layouts exist.
            int rightIcon = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (rightIcon != 0) {
                if (notification.contentView != null) {
                    notification.contentView.setViewVisibility(rightIcon, View.INVISIBLE);
                }
                if (notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(rightIcon, View.INVISIBLE);
                }
                if (notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(rightIcon, View.INVISIBLE);
                }
            }
        }

        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(id, notification);
        Log.d(LOG_TAG, "Notify: " + title + "|" + text + " (" + id + ")");
    }

    /**
     * Counts as logged in when AppSettings holds a secret key that is neither null nor empty.
     */
    public static boolean isLoggedIn(Context appContext) {
        return AppSettings.getSecretKey() != null && !AppSettings.getSecretKey().equals("");
    }

    public static void setUserExpired(boolean expired) {
        Log.d(LOG_TAG, "User Expired: " + expired);

        userExpired = expired;
    }

    /**
     * The notification is never ongoing, so the user can swipe it away. BigTextStyle (API 16+) lets
     * long text expand.
     */
    private static Notification.Builder buildNotification(Context appContext, String title, String text, boolean onlyAlertOnce) {
        Notification.Builder builder = new Notification.Builder(appContext)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setOngoing(false)
                .setSmallIcon(R.drawable.bravetro_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setStyle(new Notification.BigTextStyle().bigText(text));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(appContext.getResources().getColor(R.color.notification_color));

        return builder;
    }

    /**
     * Returns false only when the configured network marked CURRENT has no preSharedKey, or when
     * its SSID is the test name TestHotspot-0000. Every other case reports secure, including
     * missing connection info, a null configured-networks list, or no CURRENT entry, and a secure
     * result keeps the VPN and lock paths from starting.
     */
    public static boolean isWifiSecure(Context ctx) {
        boolean secure;
        WifiManager manager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        WifiConfiguration activeConfig = null;
        if (wifiInfo != null) {
            List<WifiConfiguration> list = manager.getConfiguredNetworks();
            if (list == null) { //wifi is off
                Log.d(LOG_TAG, "Wifi off");
                return true;
            } else {
                for (WifiConfiguration config : list) {
                    if (config.status == WifiConfiguration.Status.CURRENT) {
                        activeConfig = config;
                        break;
                    }
                }
                secure = true;
                if (activeConfig != null) {
                    Log.e(LOG_TAG, "Connected to " + activeConfig.SSID);
                    Log.e(LOG_TAG, "Key " + (activeConfig.preSharedKey == null ? "not set" : "set"));

                    if (activeConfig.preSharedKey == null) {
                        secure = false;
                    }
                    // WifiConfiguration stores SSIDs wrapped in double quotes, which is why the
                    // compared string includes them.
                    if (activeConfig.SSID.equals("\"TestHotspot-0000\"")) {
                        Log.e(LOG_TAG, "Testing -- insecure");
                        secure = false;
                    }
                    Log.e(LOG_TAG, "Result: " + secure);

                    return secure;
                } else {
                    Log.e(LOG_TAG, "Couldn't find an activeconfig -- wifi on but not connected?");

                    return true;
                }
            }
        } else {
            Log.e(LOG_TAG, "Couldn't get connection info");
            return true;
        }
    }

    /**
     * True only for an active Wi-Fi or mobile network that is connected or still connecting; any
     * other network type, or no active network, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE)) {
            return ni.isConnectedOrConnecting();
        }
        return false;
    }
}
