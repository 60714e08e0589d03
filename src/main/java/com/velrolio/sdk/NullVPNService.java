/*
 * Runs a VPN tunnel whose descriptor nothing in this class reads, so traffic routed into it goes
 * nowhere. onStartCommand builds the tunnel in one of two modes chosen by the static
 * excludeRouting flag. One mode routes every address outside the .1–.254 span taken from an intent
 * extra. The other routes everything except this app's own package. The descriptor lives in a
 * static field, so stopVpn can close it from any context, while onDestroy only removes the
 * notification.
 */
package com.velrolio.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bravetro.android.utils.IpRangeUtils;
import com.bravetro.android.utils.VpnUtils;
import com.webroot.mobile.android.securewifi.R;

import java.util.ArrayList;
import java.util.List;

public class NullVPNService extends VpnService {

    /**
     * Shared with dismissNotification, which cancels whatever notification carries this ID.
     */
    public static int notificationId = VpnUtils.NOTIFICATION_LOCK_ID;

    /**
     * Static so that stopVpn can close it without an instance; it is replaced on each
     * onStartCommand.
     */
    private static ParcelFileDescriptor vpnInterface = null;

    private PendingIntent configureIntent;

    private static NullVPNService instance = null;

    public static String EXCLUDE_EXTRA_KEY = "VPN_CMD_NULL_EXCLUDE";

    private static boolean excludeRouting = false;

    private static String vpnAddress = "192.168.253.1";
    
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    
        Log.d("NullVPNService", "onStartCommand");
        Builder builder = new Builder();
        try
        {
            // The interface gets vpnAddress with a 24-bit prefix.
            builder.setSession(getString(R.string.bravetro_internet_lock)).setConfigureIntent(configureIntent).addAddress(vpnAddress, 24);
        
            if(excludeRouting)
            {
                // Requires the start intent to carry an IPv4 string under EXCLUDE_EXTRA_KEY. A
                // missing extra, or a null intent on a sticky restart, throws into the catch
                // below, so no new interface is established.
                String excludeIPString = intent.getExtras().getString(EXCLUDE_EXTRA_KEY);
                String excludePrefix = excludeIPString.substring(0, excludeIPString.lastIndexOf("."));
                String excludeLow = excludePrefix + ".1";
                String excludeHigh = excludePrefix + ".254";
            
        
                Log.d("NullVPNService", "Routing outside of " + excludeLow + " and " + excludeHigh);
            
            
                List<String> ipRangesOutsideExclude = new ArrayList<String>();
                // The routes are the CIDR blocks that IpRangeUtils returns for the spans below and
                // above the excluded one.
                ipRangesOutsideExclude.addAll(IpRangeUtils.cidrRange("0.0.0.0", excludeLow));
                ipRangesOutsideExclude.addAll(IpRangeUtils.cidrRange(excludeHigh, "255.255.255.255"));
            
                for(String ipRange : ipRangesOutsideExclude)
                {
                    Log.d("NullVPNService", "Route: " + ipRange);
                    // Each entry is split at the slash into a route address and a prefix length.
                    builder.addRoute(ipRange.split("/")[0], Integer.parseInt(ipRange.split("/")[1]));
                }
        
            } else {
                
                // The default route captures all IPv4 traffic.
                builder.addRoute("0.0.0.0", 0);
            
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Lets this app's own traffic bypass the tunnel. Below API 21 the method does
                    // not exist, so the app's traffic is captured too.
                    builder.addDisallowedApplication(getApplicationContext().getPackageName());
                } else {
                    Log.e("NullVPNService", "*** WARNING: can't use addDisallowedApplication() on API level <21");
                }
            }
        
            instance = this;
            // The old descriptor is closed only after establish returns, so the tunnel is replaced
            // rather than torn down first.
            ParcelFileDescriptor previous = vpnInterface;
            vpnInterface = builder.establish();
            if (previous != null) {
                previous.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("NullVPNService", "Started nullvpn");

        // A restart after the system kills the service rebuilds the tunnel in the same static
        // mode.
        return START_STICKY;
    }

    public void onDestroy()
    {
        // Only the notification is cancelled here; the interface stays open until stopVpn closes
        // it.
        dismissNotification(getApplicationContext());
        Log.e("NullVPNService", "onDestroy() called!");
    }

    public static void dismissNotification(Context context)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);

        Log.d("NullVPNService", "Notify: closed message");
    }

    public static void stopVpn(Context context)
    {
        Log.e("NullVPNService", "stopping self in stop()");

        context.stopService(new Intent(context, NullVPNService.class));
        try
        {
            // If no interface was ever established, the null access lands in the catch below.
            vpnInterface.close();
        }
        catch (Exception e) //null pointer probably
        {
            Log.e("NullVPNService", "nullvpn wasn't running? (or interface was null)");
        }
    }
}
