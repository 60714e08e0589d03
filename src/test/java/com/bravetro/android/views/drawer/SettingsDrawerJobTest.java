/*
 * Robolectric tests for MainActivity's settings drawer, an ExpandableListView whose flat positions
 * 0 to 5 are the header, Wi-Fi security, web filtering, help, account info and log out. Each test
 * starts signed in against the stub server with a stored JWT, then builds the activity through
 * launch, which also drains the activities started during setup. Rows are driven the way a finger
 * would drive them: tap clicks a group, settles the main looper and returns the row just below it,
 * which is the expanded child or null for groups without children. The tests then check switches,
 * on/off labels, stored preferences, opened links, the log-out dialog and the sign-out state.
 */
package com.bravetro.android.views.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.StubServerSupport;
import com.bravetro.android.activities.LoginActivity;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.user.UserSession;
import com.bravetro.android.utils.ApiUtils;
import com.velrolio.sdk.NullVPNService;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.velrolio.sdk.smb.SaferApiClient;
import com.velrolio.sdk.smb.response.Installation;
import com.webroot.mobile.android.securewifi.R;

import okhttp3.Headers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The settings (right) drawer of MainActivity, from the state a successful licence check leaves. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerJobTest {

  private MainActivity activity;
  private ExpandableListView list;
  /**
   * The shadow of the application, read for started and stopped services and started activities.
   */
  private ShadowApplication app;

  @BeforeClass
  public static void startStubServer() {
    assertNotNull(StubServerSupport.URL);
  }

  @Before
  public void signIn() {
    StubServerSupport.signIn();
    // Stores a JWT next to the sign-in's session, so the log-out tests can see it cleared to an
    // empty string.
    AppSettings.setJwt("jwt-token", true);
    app = shadowOf(RuntimeEnvironment.getApplication());
  }

  private void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    list = activity.rightDrawerList;
    // Drains activities started by setup, so a later getNextStartedActivity returns only what the
    // test itself caused.
    while (app.getNextStartedActivity() != null) {
    }
  }

  private static void settle() {
    // Advances the main looper by 100 ms, so the list relayout after an expand or a data change,
    // and the dialog, are done before the next check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private View row(int flatPosition) {
    // getChildAt counts only the rows on screen, so the first visible position is subtracted from
    // the flat position to get the child index.
    return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
  }

  /** Taps the row at a flat position of the list, as a finger would. */
  private View tap(int flatPosition) {
    list.performItemClick(row(flatPosition), flatPosition, list.getItemIdAtPosition(flatPosition));
    settle();
    // After the click and settle, an expanded group's child sits at the next flat position; for a
    // group without children nothing is there, and the result is null.
    return row(flatPosition + 1);
  }

  private String label(int flatPosition) {
    TextView onOff = row(flatPosition).findViewById(R.id.onOffTextView);
    // Null when the on/off text is hidden, as on rows 3 to 5.
    return onOff.getVisibility() == View.VISIBLE ? onOff.getText().toString() : null;
  }

  private static boolean pref(String key, boolean unset) {
    // Callers pass the opposite of the expected value as the default, so an unset key fails the
    // assertion too.
    return Application.preferences.getBoolean(key, unset);
  }

  /** The installation the sign-in created, so the server knows the id the logout sends. */
  private static void registerInstallation() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    SaferApiClient.getInstance().getApi().createInstallation(new Installation(context, AppSettings.getSmdInstallationId(),
        "device", context.getPackageName(), "en")).execute();
  }

  private AlertDialog tapLogOut() {
    // Log out has no child row, so tap returns null; the click opens a confirmation dialog
    // instead.
    assertNull(tap(5));
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.are_you_sure_unsecured), shadowOf(dialog).getMessage().toString());
    return dialog;
  }

  @Test
  public void headerTopsTheDrawer() {
    launch();
    assertEquals(6, list.getExpandableListAdapter().getGroupCount());
    View header = row(0);
    // The header row has no navDrawerTextView; its title is the second child of the header's view
    // group.
    assertNull(header.findViewById(R.id.navDrawerTextView));
    assertEquals(activity.getString(R.string.app), ((TextView) ((ViewGroup) header).getChildAt(1)).getText());
    assertEquals(activity.getString(R.string.drawer_wifi_security), ((TextView) row(1).findViewById(R.id.navDrawerTextView)).getText());
  }

  @Test
  public void wifiSecuritySwitchesAreStored() {
    launch();
    assertEquals(activity.getString(R.string.on), label(1));
    View item = tap(1);
    assertTrue(item instanceof WifiSecurityDrawerItem);
    CompoundButton autoConnect = item.findViewById(R.id.wifi_security_switch);
    CompoundButton lock = item.findViewById(R.id.lock_security_switch);
    // Before anything is stored, auto-connect shows checked and the lock unchecked.
    assertTrue(autoConnect.isChecked());
    assertFalse(lock.isChecked());

    lock.performClick();
    assertTrue(pref("VPN_LOCK_ON_WIFI", false));
    lock.performClick();
    assertFalse(pref("VPN_LOCK_ON_WIFI", true));
    // Turning the lock off stops NullVPNService.
    assertEquals(NullVPNService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

    lock.performClick();
    // The lock is turned back on before auto-connect is turned off, so the stored lock value is
    // true when auto-connect goes off.
    autoConnect.performClick();
    settle();
    assertFalse(pref("VPN_AUTOCONNECT_ON_WIFI", true));
    assertEquals(activity.getString(R.string.off), label(1));
    // The lock follows auto-connect off on screen, but its stored value is kept.
    assertFalse(lock.isChecked());
    assertFalse(lock.isEnabled());
    assertTrue(pref("VPN_LOCK_ON_WIFI", false));

    // Rebuilding reads auto-connect as stored off, and the lock switch starts unchecked and
    // disabled, as on screen before.
    launch(); // the drawer built again while auto-connect is stored off
    lock = tap(1).findViewById(R.id.lock_security_switch);
    assertFalse(lock.isChecked());
    assertFalse(lock.isEnabled());
  }

  @Test
  public void webFilteringIsStoredAndAppliedToTheNextConnect() {
    VpnProfile profile = new VpnProfile();
    profile.mName = "Frankfurt";
    profile.mPrimaryDns = "frankfurt.vpn.example";
    profile.mAlternateDns = "filtered.frankfurt.vpn.example";
    // The profile starts out using its alternate DNS, so the later connect shows whether the
    // filtering setting reaches it.
    profile.mUseAlternateDns = true;
    VpnProfileManager.getInstance(Application.appContext).addProfile(profile);
    VpnProfileManager.getInstance(Application.appContext).selectProfile(Application.appContext, profile);
    launch();

    View item = tap(2);
    assertTrue(item instanceof WebFilteringDrawerItem);
    CompoundButton filtering = item.findViewById(R.id.webFilteringSwitchCompat);
    assertTrue(filtering.isChecked());
    filtering.performClick();
    settle();
    assertFalse(pref("WEB_FILTERING", true));
    assertEquals(activity.getString(R.string.off), label(2));

    activity.connectVpn("test");
    // With web filtering stored off, the connect turns the selected profile's alternate DNS off.
    assertFalse(profile.mUseAlternateDns);
  }

  @Test
  public void helpOpensTheConfiguredLinks() {
    ApiUtils.fetchConfig(Application.appContext, null);
    // The help links come from the fetched config, so the test waits until it is stored before
    // building the drawer.
    StubServerSupport.idleUntil(() -> AppSettings.getConfig() != null);
    launch();

    View item = tap(3);
    assertTrue(item instanceof HelpDrawerItem);
    item.findViewById(R.id.knowledgeBaseTextView).performClick();
    Intent opened = app.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    // The links are built from the stub server's URL: "/help/kb" for the knowledge base and
    // "/help/support-request" for a ticket.
    assertEquals(StubServerSupport.URL + "/help/kb", opened.getDataString());
    item.findViewById(R.id.openTicketTextView).performClick();
    opened = app.getNextStartedActivity();
    assertEquals(StubServerSupport.URL + "/help/support-request", opened.getDataString());
  }

  @Test
  public void accountInfoShowsUserAndTimeLeft() {
    UserSession session = UserSession.getInstance(Application.appContext);
    session.updateUser(Application.appContext, AppSettings.getUsername());
    // 3 days and 5 hours ahead is shown as 3 days, so the extra hours are dropped; the 5 hours
    // keep the count at 3 while the test runs.
    long expiry = System.currentTimeMillis() + Duration.ofDays(3).plusHours(5).toMillis();
    // Formatted in local time with no zone, for the expiry header below.
    String expiredAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(expiry));
    session.saveExpiredDate(Headers.of("X-SVPNAPI-Account-Expired-Date", expiredAt));
    launch();

    View item = tap(4);
    assertTrue(item instanceof AccountInfoDrawerItem);
    assertEquals("user@example.com", ((TextView) item.findViewById(R.id.accountUsernameTextView)).getText().toString());
    assertEquals(activity.getString(R.string.account_days_left, 3L),
        ((TextView) item.findViewById(R.id.accountTimeLeftTextView)).getText().toString());
  }

  @Test
  public void logOutYesSignsOutToLogin() throws Exception {
    // The logout sends the installation id, so the stub server must know it before the Yes click.
    registerInstallation();
    launch();
    AlertDialog dialog = tapLogOut();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();

    assertFalse(dialog.isShowing());
    assertEquals("", AppSettings.getJwt());
    assertNull(AppSettings.getSessionToken());
    assertNull(AppSettings.getSecretKey());
    assertFalse(Application.subscribed);
    // After the sign-out the main fragment container is hidden.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
    Intent next = app.getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // LoginActivity is started with FLAG_ACTIVITY_CLEAR_TASK set.
    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    StubServerSupport.idleUntil(() -> ShadowLog.getLogsForTag("ApiUtils").stream()
        .anyMatch(log -> log.msg.equals("Logout successful.")));
  }

  @Test
  public void onOffLabelsFollowRowPosition() {
    launch();
    // Unset settings count as on; rows 3 to 5 carry no label.
    assertEquals(activity.getString(R.string.on), label(1));
    assertEquals(activity.getString(R.string.on), label(2));
    assertNull(label(3));
    assertNull(label(4));
    assertNull(label(5));
    // An on label uses the on colour; after web filtering is stored off, the same text view
    // switches to the off colour.
    assertEquals(activity.getColor(R.color.on_color), ((TextView) row(2).findViewById(R.id.onOffTextView)).getCurrentTextColor());

    Application.preferences.edit().putBoolean("WEB_FILTERING", false).commit();
    // The drawer adapter reads the preferences again only on this notification; settle then lets
    // the list rebuild its rows.
    activity.drawerAdapter.notifyDataSetChanged();
    settle();
    assertEquals(activity.getString(R.string.on), label(1));
    assertEquals(activity.getString(R.string.off), label(2));
    assertEquals(activity.getColor(R.color.off_color), ((TextView) row(2).findViewById(R.id.onOffTextView)).getCurrentTextColor());

    Application.preferences.edit().putBoolean("VPN_AUTOCONNECT_ON_WIFI", false).putBoolean("WEB_FILTERING", true).commit();
    activity.drawerAdapter.notifyDataSetChanged();
    settle();
    assertEquals(activity.getString(R.string.off), label(1));
    assertEquals(activity.getString(R.string.on), label(2));
  }

  /** Entries without children still answer after the activity is recreated, as on a rotation. */
  @Test
  public void entriesAnswerAfterRecreation() {
    // recreate tears down the activity and builds a new one, as a rotation does, so the list is
    // read again from the new instance.
    activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
    list = activity.rightDrawerList;
    tapLogOut();
  }

  @Test
  public void logOutNoKeepsEverything() {
    launch();
    AlertDialog dialog = tapLogOut();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    settle();

    assertFalse(dialog.isShowing());
    assertEquals("jwt-token", AppSettings.getJwt());
    assertEquals("session-token", AppSettings.getSessionToken());
    assertEquals("secret-key", AppSettings.getSecretKey());
    assertTrue(Application.subscribed);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
    // Answering No starts no activity and leaves the tokens, the subscription and the visible
    // fragment as they were.
    assertNull(app.getNextStartedActivity());
  }
}
