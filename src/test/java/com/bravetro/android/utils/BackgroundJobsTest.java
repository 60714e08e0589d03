/*
 * Robolectric tests for the app's background work: the Wi-Fi check run on a connectivity
 * broadcast, the internet lock, the periodic session-check alarm, the disconnect when the task is
 * removed, and the CIDR range helper. Before each test, signIn leaves the app signed in against
 * the stub server, with VPN consent granted and an active Wi-Fi network. Tests then act through
 * broadcasts, direct calls or services, and check the results in Robolectric's queues of started
 * and stopped services and activities, in posted notifications and in stored preferences. Reading
 * those queues removes entries, so the order of nextCommand and getNextStartedService calls in a
 * test matters.
 */
package com.bravetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.StubServerSupport;
import com.bravetro.android.VpnDispatcherService;
import com.bravetro.android.activities.LoginActivity;
import com.bravetro.android.receivers.ExpiredReceiver;
import com.bravetro.android.service.DisconnectOnExitService;
import com.velrolio.sdk.NullVPNService;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.velrolio.sdk.smb.SaferApiClient;
import com.velrolio.sdk.smb.response.Installation;
import com.webroot.mobile.android.securewifi.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

import okhttp3.Headers;


/**
 * The jobs without a screen: protection on insecure Wi-Fi, the internet lock, the periodic session
 * check and the disconnect when the task is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

  /**
   * Refreshed in signIn for each test; shadowApp holds the started and stopped service and
   * activity queues that the assertions drain.
   */
  private android.app.Application app;
  private ShadowApplication shadowApp;
  private NotificationManager notifications;

  @BeforeClass
  public static void startStubServer() {
    // Fails every test in the class up front when StubServerSupport has no URL.
    assertNotNull(StubServerSupport.URL);
  }

  @Before
  public void signIn() {
    app = RuntimeEnvironment.getApplication();
    shadowApp = shadowOf(app);
    notifications = app.getSystemService(NotificationManager.class);
    // Later assertions rely on this sign-in leaving "session-token" and "secret-key" stored and a
    // DisconnectOnExitService start at the head of the started-service queue.
    StubServerSupport.signIn();
    // The user has granted the app VPN consent.
    ShadowVpnService.setPrepareResult(null);
    // Marks a connected Wi-Fi as the active network, so connectivity broadcasts see Wi-Fi; which
    // network it is and its key come from joinWifi.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
  }

  private static NetworkInfo connected(int type) {
    // Subtype 0 and available true, with both the detailed and the plain state set to CONNECTED.
    return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
  }

  /** Joins a Wi-Fi network as the current one; a null key is an open network. */
  private void joinWifi(String ssid, String preSharedKey) {
    WifiManager wifi = app.getSystemService(WifiManager.class);
    // Clears every remembered network so the one added below is the only entry, which lets
    // isWifiSecureReadsTheCurrentNetworksKey read it back at index 0.
    for (WifiConfiguration old : wifi.getConfiguredNetworks()) {
      wifi.removeNetwork(old.networkId);
    }
    WifiConfiguration config = new WifiConfiguration();
    // The SSID is stored inside double quotes; the key is stored exactly as passed, which is why
    // callers pass it already quoted, as "\"secret\"".
    config.SSID = "\"" + ssid + "\"";
    config.preSharedKey = preSharedKey;
    // CURRENT marks this configuration as the connected network; a null key leaves it open.
    config.status = WifiConfiguration.Status.CURRENT;
    wifi.addNetwork(config);
  }

  private static void setting(String key, boolean value) {
    // commit writes synchronously, so the value is in place before the broadcast or call that
    // reads it.
    Application.preferences.edit().putBoolean(key, value).commit();
  }

  private String notificationTitle(int id) {
    Notification notification = shadowOf(notifications).getNotification(id);
    // Null when nothing was posted under that id, which lets tests assert that no notification
    // appeared.
    return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
  }

  /** The next VPN command sent to VpnDispatcherService. */
  private Intent nextCommand() {
    // Every getNextStartedService call removes the intent it returns, so starts of other services
    // ahead of the dispatcher's are discarded; null once the queue is empty.
    for (Intent started = shadowApp.getNextStartedService(); started != null; started = shadowApp.getNextStartedService()) {
      if (VpnDispatcherService.class.getName().equals(started.getComponent().getClassName())) {
        return started;
      }
    }
    return null;
  }

  private static void idle() {
    // Runs everything posted to the main looper, including the broadcast receivers triggered by
    // sendBroadcast.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void insecureWifiStartsTheVpnAndNotifies() {
    VpnProfile automatic = new VpnProfile();
    automatic.mName = "Automatic";
    automatic.isAutomatic = true;
    VpnProfileManager.getInstance(app).addProfile(automatic);
    // Lock off, so the open network below must lead to command 1; with the lock on, the next test
    // sees command 3 instead.
    setting("VPN_LOCK_ON_WIFI", false);
    joinWifi("CoffeeShop", null);

    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();

    Intent command = nextCommand();
    assertEquals(1, command.getIntExtra("vpn_command", 0));
    assertEquals("wifi-security", command.getStringExtra("source"));
    assertEquals(app.getString(R.string.wifi_security_enabled), notificationTitle(VpnUtils.NOTIFICATION_WIFI_ID));

    // Delivers the captured command to the dispatcher with flags 0 and start id 1, as the system
    // would.
    Robolectric.buildService(VpnDispatcherService.class, command).create().startCommand(0, 1);
    assertTrue(Application.preferences.getBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, false));
    assertTrue(ConnectivityChangeReceiver.autoConnectPending);
  }

  @Test
  public void internetLockRaisedByTheProbeAndDroppedWhenTurnedOff() {
    setting("VPN_LOCK_ON_WIFI", true);
    joinWifi("Airport", null);
    // A connected VPN network is registered before the check, and the lock notification is
    // expected only after it.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_VPN,
        connected(ConnectivityManager.TYPE_VPN));

    VpnUtils.startNullVpnIfInsecure(app);
    // Polls until the lock notification is posted, because it does not appear within a single
    // looper pass.
    StubServerSupport.idleUntil(() -> notificationTitle(VpnUtils.NOTIFICATION_LOCK_ID) != null);
    assertEquals(app.getString(R.string.internet_lock_activated), notificationTitle(VpnUtils.NOTIFICATION_LOCK_ID));
    Intent command = nextCommand();
    assertEquals(3, command.getIntExtra("vpn_command", 0));

    Robolectric.buildService(VpnDispatcherService.class, command).create().startCommand(0, 1);
    // Running the dispatcher with command 3 starts NullVPNService.
    assertEquals(NullVPNService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

    setting("VPN_LOCK_ON_WIFI", false);
    VpnUtils.startNullVpnIfInsecure(app);
    // With the lock off, the same call stops NullVPNService, read from the stopped-service queue.
    assertEquals(NullVPNService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void signInSchedulesTheSessionCheckWhichLogsOutWhenRefused() {
    ApiUtils.fetchVpnLocations(app, false, null);
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    StubServerSupport.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    // 30 × 60 × 1000 = 1,800,000 ms, so the check repeats every half hour.
    assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
    assertEquals(ExpiredReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    // Drains the activities started so far, so the LoginActivity assertion below sees only what
    // the alarm caused.
    while (shadowApp.getNextStartedActivity() != null) {
    }

    // Firing the alarm runs ExpiredReceiver; the stub server refuses the session, and the logout
    // clears the tokens, cancels the alarm and opens LoginActivity.
    shadowOf(alarms).fireAlarm(alarm);
    StubServerSupport.idleUntil(() -> AppSettings.getSessionToken() == null);
    assertNull(AppSettings.getSecretKey());
    assertFalse(Application.subscribed);
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    assertEquals(LoginActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    assertFalse(ApiUtils.isDeployNewer(Headers.of())); // an answer without the deploy header imports nothing
  }

  @Test
  public void taskRemovalSignsOutUnlessRememberMe() throws Exception {
    // Must be the first read of the started-service queue in this test: the sign-in's start of
    // DisconnectOnExitService sits at its head.
    assertEquals(DisconnectOnExitService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    // The installation the sign-in created, so the server knows the id the logout sends.
    SaferApiClient.getInstance().getApi().createInstallation(new Installation(app, AppSettings.getSmdInstallationId(),
        "device", app.getPackageName(), "en")).execute();
    AppSettings.setJwt("jwt-token", true);
    DisconnectOnExitService service = Robolectric.buildService(DisconnectOnExitService.class).create().get();

    service.onTaskRemoved(new Intent());
    idle();
    // The first task removal leaves both tokens in place; only after setRememberMe(false) does a
    // removal sign out.
    assertEquals("jwt-token", AppSettings.getJwt());
    assertEquals("session-token", AppSettings.getSessionToken());

    AppSettings.setRememberMe(false);
    service.onTaskRemoved(new Intent());
    // On sign-out the JWT becomes an empty string, while the session token and secret key become
    // null.
    assertEquals("", AppSettings.getJwt());
    assertNull(AppSettings.getSessionToken());
    assertNull(AppSettings.getSecretKey());
    assertFalse(Application.subscribed);
    assertEquals(LoginActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    // The logout request finishes in the background, so the test polls the ApiUtils log for its
    // success line.
    StubServerSupport.idleUntil(() -> ShadowLog.getLogsForTag("ApiUtils").stream()
        .anyMatch(log -> log.msg.equals("Logout successful.")));
  }

  @Test
  public void networkChangeDoesNothingOnSecureWifiOrWithAutoConnectOffAndAsksWithoutPermission() {
    setting("VPN_LOCK_ON_WIFI", false);
    // The key is given already quoted, matching how WifiConfiguration stores keys.
    joinWifi("Home", "\"secret\"");
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();
    assertNull(nextCommand());
    assertNull(notificationTitle(VpnUtils.NOTIFICATION_WIFI_ID));

    joinWifi("CoffeeShop", null);
    // An open network with auto-connect off must also produce neither a command nor a
    // notification.
    setting("VPN_AUTOCONNECT_ON_WIFI", false);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();
    assertNull(nextCommand());
    assertNull(notificationTitle(VpnUtils.NOTIFICATION_WIFI_ID));

    setting("VPN_AUTOCONNECT_ON_WIFI", true);
    // A non-null prepare result means VPN consent is missing: the app posts the activate
    // notification instead of sending a command.
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();
    assertEquals(app.getString(R.string.activate_auto_wifi_protection), notificationTitle(VpnUtils.NOTIFICATION_WIFI_ID));
    assertNull(nextCommand());
  }

  @Test
  public void isWifiSecureReadsTheCurrentNetworksKey() {
    joinWifi("Home", "\"secret\"");
    assertTrue(VpnUtils.isWifiSecure(app));
    joinWifi("CoffeeShop", null);
    assertFalse(VpnUtils.isWifiSecure(app));
    // This network has a key but still counts as insecure, so the check looks at more than the
    // key.
    joinWifi("TestHotspot-0000", "\"secret\"");
    assertFalse(VpnUtils.isWifiSecure(app));
    // An open network that is only remembered, not connected, does not count.
    WifiManager wifi = app.getSystemService(WifiManager.class);
    // Index 0 is the only network, because joinWifi removed every other one.
    WifiConfiguration current = wifi.getConfiguredNetworks().get(0);
    current.preSharedKey = null;
    // ENABLED instead of CURRENT leaves the open network remembered but not connected, and
    // isWifiSecure then returns true.
    current.status = WifiConfiguration.Status.ENABLED;
    wifi.updateNetwork(current);
    assertTrue(VpnUtils.isWifiSecure(app));
  }

  @Test
  public void cidrRangeCoversARangeWithTheFewestAlignedBlocks() {
    assertEquals(Arrays.asList("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/31", "10.0.0.6/32"),
        IpRangeUtils.cidrRange("10.0.0.1", "10.0.0.6"));
    assertEquals(Arrays.asList("0.0.0.0/1", "128.0.0.0/2", "192.0.0.0/9", "192.128.0.0/11", "192.160.0.0/13",
        "192.168.0.0/17", "192.168.128.0/18", "192.168.192.0/19", "192.168.224.0/20", "192.168.240.0/21",
        "192.168.248.0/22", "192.168.252.0/24", "192.168.253.0/31"),
        IpRangeUtils.cidrRange("0.0.0.0", "192.168.253.1"));
    assertEquals(Arrays.asList("255.255.255.254/31"), IpRangeUtils.cidrRange("255.255.255.254", "255.255.255.255"));
  }

  @Test
  public void sessionCheckAlarmRepeatsEveryIntervalAndIsReplacedOrCancelled() {
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    long now = SystemClock.elapsedRealtime();
    ExpiredReceiver.scheduleAlarm(app, 5);
    // A second schedule replaces the first rather than adding one; the argument counts minutes: 10
    // × 60,000 = 600,000 ms.
    ExpiredReceiver.scheduleAlarm(app, 10);
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    assertEquals(600_000L, alarm.getIntervalMs());
    // The first trigger is one interval after scheduling; the Robolectric clock does not move
    // between now and the schedule, so the sum matches exactly.
    assertEquals(now + 600_000L, alarm.getTriggerAtMs());
    ExpiredReceiver.cancelAlarm(app);
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
  }
}
