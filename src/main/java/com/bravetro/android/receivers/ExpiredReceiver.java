/*
 * Handles a repeating alarm that rechecks the user's session with the server. When it fires while
 * subscribed, checkLogin either logs the user out or goes on to importPrivateLocations. A logout
 * happens on an expired-account header or on a non-success response. importPrivateLocations
 * reloads private VPN locations only when the response headers report a newer deploy. The static
 * methods schedule and cancel the alarm with one fixed request code, 667, so each call targets the
 * same PendingIntent.
 */
package com.bravetro.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.velrolio.sdk.VpnProfileManager;
import com.velrolio.sdk.smb.SaferApiClient;
import com.velrolio.sdk.smb.response.VpnLocation;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.utils.ApiUtils;
import com.bravetro.android.utils.ConnectionUtils;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExpiredReceiver extends BroadcastReceiver {
  private static final String TAG = ExpiredReceiver.class.getSimpleName();

  @Override
  public void onReceive(final Context context, Intent intent) {
    Log.d(TAG, "onReceive");

    int alarmId = intent.getExtras().getInt("alarmId");

    // If not subscribed, the alarm firing does nothing. The alarm itself stays scheduled.
    if (!Application.subscribed) return;

    // A network failure only logs the error. The session stays as it is until the next alarm.
    SaferApiClient.getInstance().checkLogin(AppSettings.getSessionToken(), new Callback<Void>() {
      @Override
      public void onResponse(Call<Void> call, Response<Void> response) {
        if (response.isSuccessful()) {
          if (ApiUtils.isAccountExpired(response.headers())) {
            ConnectionUtils.handleLogout(context, true, false);
          } else {
            importPrivateLocations(response, context);
          }
        } else {
          Log.e(TAG, "User is not authenticated. Logout.");
          boolean isAccountExpired = ApiUtils.isAccountExpired(response.headers());
          // The logout is told whether the headers mark the account as expired.
          ConnectionUtils.handleLogout(context, isAccountExpired, false);
        }
      }

      @Override
      public void onFailure(Call<Void> call, Throwable t) {
        Log.e(TAG, "Failure to check status of authentication");
      }
    });
  }

  private void importPrivateLocations(Response response, Context context) {
    // If the headers show no newer deploy, no locations are loaded.
    if (ApiUtils.isDeployNewer(response.headers())) {
      ApiUtils.loadLocations(new Callback<VpnLocationsResponse>() {
        @Override
        public void onResponse(Call<VpnLocationsResponse> call, Response<VpnLocationsResponse> response) {
          if (response.isSuccessful()) {
            // If the private list is null, the method returns before any import and without
            // storing the deploy header.
            if (response.body().getData().getVpnLocations().getPrivate() == null) {
              return;
            }
            HashMap<String, Boolean> locationEnabledMap = VpnProfileManager.getInstance(context).getLocationEnabledMap();
            for (VpnLocation l : response.body().getData().getVpnLocations().getPrivate()) {
              // Each location keeps its stored enabled flag. A location with no entry in the map
              // is imported as disabled.
              Boolean isEnabled = locationEnabledMap.get(l.getObjectId());
              if (isEnabled == null) isEnabled = false;
              SaferApiClient.getInstance().importLocation(context, l, AppSettings.getConfig(), isEnabled, true, false, false, false);
            }
            Log.i(TAG, "Imported " + response.body().getData().getVpnLocations().getPrivate().size() + " vpn profiles");
            // Stores the response's last-deploy header value through AppSettings.
            AppSettings.setLastPrivateDeploy(response.headers().get("X-SVPNAPI-Last-Deploy-At"));
          } else {
            Log.e(TAG, "error getting private servers.");
          }
        }

        @Override
        public void onFailure(Call<VpnLocationsResponse> call, Throwable t) {
          Log.e(TAG, "error getting private servers");
        }
      });
    }
  }

  public static void scheduleAlarm(Context context, int delayMinutes) {
    // Converts minutes to milliseconds in int arithmetic. For example, 30 minutes gives 30 × 60 ×
    // 1000 = 1,800,000 ms.
    int delayMiliseconds = delayMinutes * 60 * 1000;
    setAlarm(context, delayMiliseconds, 667);
  }

  public static void cancelAlarm(Context context) {
    cancelAlarmById(context, 667);
  }

  private static void setAlarm(Context context, int delayMiliseconds, int alarmId) {
    PendingIntent pending = buildAlarmIntent(context, alarmId);

    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // Cancelling first makes the new schedule replace any earlier alarm for the same intent.
    am.cancel(pending);
    long elapsedTime = SystemClock.elapsedRealtime();
    // The first alarm fires one delay from now, then repeats at that same interval.
    // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device.
    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime + delayMiliseconds, delayMiliseconds, pending);
  }

  private static void cancelAlarmById(Context context, int alarmId) {
    PendingIntent pending = buildAlarmIntent(context, alarmId);
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pending);
  }

  private static PendingIntent buildAlarmIntent(Context context, int alarmId) {
    Intent intent = new Intent(context, ExpiredReceiver.class);
    intent.putExtra("alarmId", alarmId);

    // alarmId is the request code, so equal ids give matching PendingIntents. FLAG_UPDATE_CURRENT
    // refreshes the extras of an existing one.
    return PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
