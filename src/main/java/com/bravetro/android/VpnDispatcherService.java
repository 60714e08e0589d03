package com.bravetro.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.velrolio.sdk.NullVPNService;
import com.velrolio.sdk.Proto;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.VpnProfileManager;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.webroot.mobile.android.securewifi.R;

/**
 * Carries out one VPN command sent from outside an activity, then stops. The command is the
 * "vpn_command" extra: 1 connects (with a "source" extra for analytics), 2 disconnects, 3 raises
 * the internet lock by starting NullVPNService. Senders use startForegroundService from API 26,
 * so the service goes to the foreground at once and leaves it when the command is done.
 */
public class VpnDispatcherService extends Service {
    private static final String TAG = "VpnDispatcherService";

    private static final int NOTIFICATION_ID = 12349;
    private static final String CHANNEL_ID = "vpn_dispatcher";

    /**
     * The VPN state requested by the last sender: 1 when a connect or lock was asked for, 0 after a
     * disconnect.
     */
    private static int state = 0;

    public static void setState(int newState) {
        state = newState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());

        int command = intent.getIntExtra("vpn_command", 0);
        Log.d(TAG, "command " + command + ", state " + state);
        switch (command) {
            case 1:
                connect(intent.getStringExtra("source"));
                break;
            case 2:
                disconnect();
                break;
            case 3:
                startInternetLock(intent.getStringExtra(NullVPNService.EXCLUDE_EXTRA_KEY));
                break;
            default:
                break;
        }

        stopForeground(true);
        stopSelf(startId);
        // Each command is sent again by its sender when needed, so a killed service is not
        // restarted.
        return START_NOT_STICKY;
    }

    /**
     * Connects the selected profile with the stored VPN credentials. With no activity running yet,
     * the protocol comes from the "VPN_PROTOCOL" preference, numbered as BaseVpnActivity reads it.
     */
    private void connect(String source) {
        VpnManager vpnManager = VpnManager.getInstance();
        if (vpnManager.getProto() == null) {
            vpnManager.setProto(Application.preferences.getInt("VPN_PROTOCOL", 0) == 2 ? Proto.OpenVPN : Proto.IKEv2);
        }

        Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, true).apply();
        ConnectivityChangeReceiver.autoConnectPending = true;

        Bundle b = new Bundle();
        b.putString("vpn_location", VpnProfileManager.getInstance(this).getProfile().getName());
        b.putString("vpn_connect_source", source);
        Analytics.logEvent(this, "connect_started", b);

        vpnManager.applyCredentials(this);
    }

    private void disconnect() {
        setState(0);
        VpnManager.getInstance().disconnectVpn();
        ConnectivityChangeReceiver.autoConnectPending = false;
    }

    private void startInternetLock(String exclude) {
        Intent intent = new Intent(this, NullVPNService.class);
        intent.putExtra(NullVPNService.EXCLUDE_EXTRA_KEY, exclude);
        startService(intent);
    }

    /**
     * From API 26 a foreground notification needs a channel, or startForeground fails.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(getString(R.string.app))
                .setSmallIcon(R.drawable.bravetro_small_icon)
                .build();
    }
}
