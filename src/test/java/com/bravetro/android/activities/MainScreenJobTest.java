package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravetro.android.Application;
import com.bravetro.android.StubServerSupport;
import com.bravetro.android.fragments.ConnectedFragment;
import com.bravetro.android.fragments.ConnectingFragment;
import com.bravetro.android.fragments.DefaultFragment;
import com.bravetro.android.user.UserSession;
import com.bravetro.android.utils.ApiUtils;
import com.parse.ParseConfig;
import com.velrolio.sdk.Proto;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.VpnProfileManager;
import com.webroot.mobile.android.securewifi.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

/** The main screen connects, shows the connection and disconnects. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {
  public static VpnStateService engine;
  public static ActivityController<MainActivity> controller;

  @BeforeClass
  public static void startStubServer() {
    assertNotNull(StubServerSupport.URL);
  }

  /** Signed in, locations fetched as sign-in fetches them: the main screen sign-in starts. */
  public static MainActivity launchMain() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Field manager = VpnProfileManager.class.getDeclaredField("instance");
    manager.setAccessible(true);
    manager.set(null, null); // a new process: no profiles until sign-in fetches them
    Application.setLastKnownOriginalIp(null);
    StubServerSupport.signIn();
    engine = Robolectric.buildService(VpnStateService.class).create().get();
    engine.disconnect(); // the engine's state is kept per process
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(app, VpnStateService.class), engine.onBind(null));
    ApiUtils.fetchVpnLocations(app, false, null);
    Intent[] next = new Intent[1];
    StubServerSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    idle();
    return controller.get();
  }

  @After
  public void tearDown() {
    if (controller != null) {
      VpnManager.getInstance().setProto(Proto.IKEv2); // bound under IKEv2, unbound under it
      controller.pause().stop().destroy();
      controller = null;
    }
    if (engine != null) {
      engine.disconnect();
    }
    VpnManager.getInstance().setProto(null);
    idle();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Two seconds pass: screen changes finish their animation, the double-tap guard lapses. */
  public static void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  public static Fragment screen(MainActivity activity) {
    return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
  }

  public static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The activity started last (Robolectric hands out the newest first); drops older ones. */
  public static ShadowActivity.IntentForResult lastStartedForResult(MainActivity main) {
    ShadowActivity.IntentForResult last = shadowOf(main).getNextStartedActivityForResult();
    while (shadowOf(main).getNextStartedActivityForResult() != null) { }
    return last;
  }

  /** Connect asked for the VPN permission (request 70); the user grants it in the system dialog, which pauses the screen. */
  public static void grantVpnPermission(MainActivity main) {
    ShadowActivity.IntentForResult asked = lastStartedForResult(main);
    assertEquals(70, asked.requestCode);
    controller.pause();
    shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
    controller.resume();
    idle();
  }

  /** The last start of the VPN engine the app asked for, or null. */
  public static Intent engineStart() {
    Intent last = null;
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      if (i.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
        last = i;
      }
    }
    return last;
  }

  /** The engine runs a start: CONNECTING, then CONNECTED. */
  public static void runEngine(Intent start) {
    Robolectric.buildService(CharonVpnService.class, start).create().startCommand(0, 1);
    idle();
  }

  /** The last Analytics event of that name as the Firebase stand-in logs it, or null. */
  public static String lastEvent(String name) {
    String last = null;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
      if (item.msg.startsWith("event " + name + " ")) {
        last = item.msg;
      }
    }
    return last;
  }

  @Test
  public void connectsShowsTheConnectionAndDisconnects() throws Exception {
    ParseConfig.get(); // the app's Parse config names the IP check URL (the stub's /ip)
    MainActivity main = launchMain();
    assertTrue(screen(main) instanceof DefaultFragment);
    assertEquals("Connect to", text(main, R.id.connectToTextView));
    assertEquals("Automatic", text(main, R.id.selectedLocationTextView)); // the nearest location
    assertEquals(View.VISIBLE, main.findViewById(R.id.countryFlagImageView).getVisibility());

    // Connect, then cancel on the connecting screen
    main.findViewById(R.id.btnConnect).performClick();
    grantVpnPermission(main);
    assertTrue(screen(main) instanceof ConnectingFragment);
    assertEquals("Connecting to", text(main, R.id.connectToTextView));
    assertEquals(View.VISIBLE, main.findViewById(R.id.connecting_spinner).getVisibility());
    Intent start = engineStart(); // the stored VPN keys, the web-filtering (alternate) DNS
    assertEquals("access-key secret-key us-east-2.vpn.example.net", start.getStringExtra("username")
        + " " + start.getStringExtra("password") + " " + start.getStringExtra("gateway"));
    settle();
    main.findViewById(R.id.disconnectBtn).performClick();
    settle();
    assertTrue(screen(main) instanceof DefaultFragment);
    assertEquals(View.INVISIBLE, main.findViewById(R.id.connecting_spinner).getVisibility());

    // Connect and let the engine connect
    main.findViewById(R.id.btnConnect).performClick();
    grantVpnPermission(main);
    settle();
    runEngine(engineStart());
    StubServerSupport.idleUntil(() -> screen(main) instanceof ConnectedFragment);
    assertEquals("Connected to", text(main, R.id.connectToTextView));
    assertEquals("Automatic", text(main, R.id.selectedLocationTextView));
    StubServerSupport.idleUntil(() -> "00:00:01".equals(text(main, R.id.connected_time)));
    StubServerSupport.idleUntil(() -> "127.0.0.1".equals(text(main, R.id.connected_public_ip)));
    NotificationManager notifications = main.getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(notifications).size());

    main.findViewById(R.id.disconnectBtn).performClick();
    settle();
    assertTrue(screen(main) instanceof DefaultFragment);
    assertEquals(0, shadowOf(notifications).size());
    assertEquals("Connect to", text(main, R.id.connectToTextView));
    // logged with the time connected: at least the second the screen counted, not since 1970
    String time = lastEvent("disconnect_success").replaceAll(".*time_connected=([0-9:]+).*", "$1");
    assertTrue(time, time.compareTo("00:00:01") >= 0 && time.compareTo("00:01:00") < 0);
  }

  /** A binding released before the engine's service has connected is unbound all the same. */
  @Test
  public void unbindBeforeTheServiceConnectsReleasesTheBinding() throws Exception {
    MainActivity main = launchMain();
    int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
    main.unbindVpnService();
    main.initVpnService();
    main.unbindVpnService(); // as when the screen stops before the service connects
    assertEquals(unbound + 2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    main.initVpnService(); // started again, for the stop at the end of the test
    idle();
  }

  /** With no location known yet (profiles not fetched), connect only tells why. */
  @Test
  public void connectWithoutAProfileOnlyTells() throws Exception {
    MainActivity main = launchMain();
    Field manager = VpnProfileManager.class.getDeclaredField("instance");
    manager.setAccessible(true);
    manager.set(null, null);
    main.getSharedPreferences("com.bravetro", Context.MODE_PRIVATE).edit().clear().commit(); // no stored profiles
    main.findViewById(R.id.btnConnect).performClick();
    assertEquals("sel p null", ShadowToast.getTextOfLatestToast());
    assertTrue(screen(main) instanceof DefaultFragment);
  }

  /** States routed through StatusHandler (the OpenVPN route) post and clear the notification. */
  @Test
  public void openVpnStatesShowTheScreensAndTheNotification() throws Exception {
    MainActivity main = launchMain();
    VpnManager.getInstance().setProto(Proto.OpenVPN);
    main.findViewById(R.id.btnConnect).performClick();
    grantVpnPermission(main);
    assertNull(engineStart()); // the SDK starts no OpenVPN engine; the stand-in reports its states
    runEngine(new Intent(main, CharonVpnService.class).putExtra("username", "u")
        .putExtra("gateway", "g").putExtra("password", "p"));
    settle();
    assertTrue(screen(main) instanceof ConnectedFragment);
    NotificationManager notifications = main.getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(notifications).size());
    assertEquals("Connected to United States - East", shadowOf(shadowOf(notifications).getAllNotifications()
        .get(0)).getContentText().toString());
    assertEquals(2, Application.preferences.getInt("latest_connected_protocol", 0));

    main.findViewById(R.id.disconnectBtn).performClick();
    engine.disconnect();
    settle();
    assertTrue(screen(main) instanceof DefaultFragment);
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void webFilteringNeedsAnAlternateDns() throws Exception {
    MainActivity main = launchMain();
    VpnProfileManager.getInstance(main).getSelectedProfile().mAlternateDns = null;
    main.findViewById(R.id.btnConnect).performClick();
    idle();
    DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("showMessage");
    assertEquals(main.getString(R.string.location_does_not_support_web_filtering),
        ((TextView) dialog.getDialog().findViewById(R.id.textErrorDialogTextView)).getText().toString());
    // A configuration change recreates the screen; the dialog keeps its OK button
    main = controller.recreate().get();
    idle();
    dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("showMessage");
    assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.buttonsLinearLayout).getVisibility());
    dialog.getDialog().findViewById(R.id.button1TextView).performClick();
    assertTrue(screen(main) instanceof DefaultFragment);
    ShadowActivity.IntentForResult asked = lastStartedForResult(main);
    assertTrue(asked == null || asked.requestCode != 70); // no VPN permission asked, no connection
    assertNull(engineStart());

    // With web filtering off the location connects through its primary DNS
    Application.preferences.edit().putBoolean("WEB_FILTERING", false).commit();
    settle();
    main.findViewById(R.id.btnConnect).performClick();
    grantVpnPermission(main);
    assertTrue(screen(main) instanceof ConnectingFragment);
    assertEquals("us-east.vpn.example.net", engineStart().getStringExtra("gateway"));
  }

  @Test
  public void accountStateOnTheDefaultScreen() throws Exception {
    MainActivity main = launchMain();
    View banner = main.findViewById(R.id.main_inactive_controls);
    assertEquals(View.INVISIBLE, banner.getVisibility()); // not a trial

    Application.preferences.edit().putBoolean("trial", true).commit();
    long now = new Date().getTime();
    long hour = 3600_000L;
    long[] expiries = {now + 9 * 24 * hour, now + 3 * 24 * hour + hour, now + 5 * hour + 60_000, now + hour / 2};
    String[] shown = {null, "Your trial ends in 3 days", "Your trial ends in 5 hours",
        "Your trial ends in less than an hour"};
    for (int i = 0; i < expiries.length; i++) {
      UserSession.getInstance(main).getPrefs().edit().putLong("expiredDateTime", expiries[i]).commit();
      showDefault(main);
      banner = main.findViewById(R.id.main_inactive_controls);
      assertEquals(shown[i] == null ? View.INVISIBLE : View.VISIBLE, banner.getVisibility());
      if (shown[i] != null) {
        assertEquals(shown[i], text(main, R.id.trialEndsInTextView));
      }
    }

    // Expired: the button upgrades through the plan chooser
    Application.preferences.edit().putBoolean("trial", false).putBoolean("expired", true).commit();
    showDefault(main);
    assertEquals("Upgrade", text(main, R.id.btnConnect));
    assertEquals(View.GONE, main.findViewById(R.id.countryFlagImageView).getVisibility());
    main.findViewById(R.id.btnConnect).performClick();
    ShadowActivity.IntentForResult plan = lastStartedForResult(main);
    assertEquals(ChoosePlanActivity.class.getName(), plan.intent.getComponent().getClassName());
    assertEquals(8880, plan.requestCode);
    assertTrue(plan.intent.getBooleanExtra("isUpgrade", false));
    assertNull(engineStart());
  }

  /** The default screen shown again, as the app does after a purchase. */
  private static void showDefault(MainActivity main) {
    main.getFragmentManager().beginTransaction().replace(R.id.fragment_container, new DefaultFragment()).commit();
    main.getFragmentManager().executePendingTransactions();
    idle();
  }
}
