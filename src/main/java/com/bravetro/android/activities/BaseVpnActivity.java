/*
 * Runs the main VPN screen: it binds to the VPN service in onStart, turns each reported VPNState
 * into a swap of the fragment in R.id.fragment_container (default, connecting or connected), and
 * starts or stops connections on request. Connect and disconnect persist the last connection
 * action and a cancelled flag in Application.preferences, and onStart reads them back to reconnect
 * or disconnect by itself. OpenVPN states reach the UI through StatusHandler, which holds the
 * activity weakly and drops messages while it is paused; IKEv2 states go straight to
 * updateFragment. VPN permission uses request code 70 before connecting and 1000 at startup, and
 * onActivityResult completes both flows.
 */
package com.bravetro.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.velrolio.sdk.ConversionTracker;
import com.velrolio.sdk.ProductType;
import com.velrolio.sdk.Proto;
import com.velrolio.sdk.UserSession;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.velrolio.sdk.VpnStatus;
import com.velrolio.sdk.classes.status.OpenVPNStatusCallback;
import com.velrolio.sdk.listeners.StateListener;
import com.velrolio.sdk.states.VPNState;
import com.velrolio.sdk.web.LinkHelper;
import com.bravetro.android.ActivityGroup;
import com.bravetro.android.Application;
import com.bravetro.android.fragments.ConnectedFragment;
import com.bravetro.android.fragments.ConnectingFragment;
import com.bravetro.android.fragments.DefaultFragment;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.ConnectedNotifier;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.Guarded;
import com.bravetro.android.utils.MapBackground;
import com.bravetro.android.utils.MiscUtils;
import com.bravetro.android.utils.SessionStateStore;
import com.bravetro.android.utils.StorageChecker;
import com.bravetro.android.utils.VersionChecker;
import com.bravetro.android.utils.Watchdog;
import com.bravetro.android.utils.ZipUtils;
import com.bravetro.android.utils.VpnUtils;
import com.webroot.mobile.android.securewifi.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Abstract base over DrawerActivity; the empty protected and public hooks (onLogoutSelected,
 * onProfileChanged, onProfileSelected, onBuyPlanStart, onVpnStateChanged, isConnectAllowed) are
 * the points a subclass overrides.
 */
public abstract class BaseVpnActivity extends DrawerActivity {

  /**
   * Built only once in onCreate, when still null, with the general map drawable.
   */
  MapBackground mapBackground;
  /**
   * Last state seen under OpenVPN only, assigned in the state listener; it stays null until the
   * first OpenVPN callback and is never updated while IKEv2 is the protocol.
   */
  public VPNState vpnState;

  /**
   * Recreated in each onStart; onPause and onResume re-point its weak reference to this activity.
   */
  private StatusHandler statusHandler;
  /**
   * Returned by bindVpnService in initVpnService and handed back in unbindVpnService; null until
   * the first bind.
   */
  private ServiceConnection serviceConnection;
  /**
   * A new Watchdog is created and scheduled on every onStart.
   */
  private Watchdog watchdog;

  /**
   * Set when a location change must first end a running OpenVPN session; StatusHandler reconnects
   * when it then sees Disconnected, and connectVpn clears it.
   */
  @Guarded private boolean locationMenuPending;
  /**
   * Set when VpnManager.disconnectVpn() returned false; the next OpenVPN state other than
   * Disconnected triggers a disconnect and clears it.
   */
  @Guarded private volatile boolean disconnectPending;

  // Vpn status callback
  private OpenVPNStatusCallback statusCallback = new OpenVPNStatusCallback.Stub() {
    @Override
    public void onStatusChanged(String vpnProtocol, String remoteIp, String localIp, String connectionSpeed) throws RemoteException {
      Message.obtain(statusHandler, 1, remoteIp + "|" + localIp)
          .sendToTarget();
    }
  };

  /**
   * Log tag shared by this class and StatusHandler.
   */
  public static final String TAG = "c";

  /**
   * Static, and holding the activity only through a WeakReference, so messages still queued do not
   * keep the activity reachable.
   */
  static class StatusHandler extends Handler {
    /**
     * Null until setActivity runs in onStart; handleMessage dereferences it, so messages must
     * arrive after that.
     */
    WeakReference<BaseVpnActivity> activityRef = null;

    /**
     * Each call replaces the reference; onPause passes null, so get() returns null and
     * handleMessage returns without touching the UI.
     */
    private void setActivity(BaseVpnActivity activity) {
      activityRef = new WeakReference<BaseVpnActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      Log.i(TAG, "handle message: " + msg);
      // Only what=1 is handled, and its obj must be a VPNState.
      if (msg.what == 1)
      {
        VPNState state = (VPNState)msg.obj;
        BaseVpnActivity activity = activityRef.get();
        // Skips fragment work when the activity is gone, paused or finishing.
        if (activity == null || activity.isFinishing()) {
          return;
        }
        // Unknown and Disconnected are handled here and always return, so the code below sees only
        // other states.
        if (state == VPNState.Unknown || state == VPNState.Disconnected) {
          // The session was ended by onLocationMenuRequested; now connect again to the newly
          // selected location.
          if (state == VPNState.Disconnected && activity.locationMenuPending) {
            activity.connectVpn("location_menu");
          } else {
            Fragment fragment = null;
            // A cancelled connection, or a plain Disconnected, returns to DefaultFragment and
            // clears the notification; Unknown without the cancel flag picks no fragment, so the
            // screen stays as it is.
            if (isConnectionCancelled()) {
              fragment = new DefaultFragment();
              VpnUtils.cancelNotification(activity);
            } else if (state == VPNState.Disconnected) {
              fragment = new DefaultFragment();
              VpnUtils.cancelNotification(activity);
            } else if (!(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectingFragment) &&
                state == VPNState.Disconnected) {
              fragment = new ConnectingFragment();
              VpnUtils.cancelNotification(activity);
            }
            if (fragment != null) {
              showFragment(activity, fragment);
            }
          }
          return;
        }
        // 2 is the OpenVPN value in initVpnService's VPN_PROTOCOL mapping; it is recorded before
        // the cancel check, so it is saved even for a cancelled connection.
        if (state == VPNState.Connected) {
          saveLatestProtocol(2);
        }
        // While the cancel flag is set, neither the connecting nor the connected screen is shown.
        if (isConnectionCancelled()) return;

        // The instanceof check keeps repeated Connecting states from replacing the fragment again.
        if (state == VPNState.Connecting && !(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectingFragment)) {
          showFragment(activity, new ConnectingFragment());
        }
        if (state == VPNState.Connected && !(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectedFragment)) {
          // The connected view is given the start time from VpnManager and tagged "fragment_3";
          // the notification is shown only when switching to that view.
          showFragment(activity, ConnectedFragment.newInstance(VpnManager.getInstance().getConnectedAt()), "fragment_3");
          // Show the connected notification.
          ConnectedNotifier.show(activity);
        }
      }
    }

    /**
     * Same as the three-argument form with no tag.
     */
    private static void showFragment(Activity activity, Fragment next) {
      showFragment(activity, next, null);
    }

    /**
     * No-op for a missing or finishing activity or a null fragment; it uses commit(), unlike
     * updateFragment's commitAllowingStateLoss(), and relies on the handler losing its activity in
     * onPause.
     */
    private static void showFragment(Activity activity, Fragment next, String tag) {
      if (activity == null || activity.isFinishing()) {
        return;
      }

      if (next != null) {
        activity.getFragmentManager().beginTransaction().setCustomAnimations(
            R.animator.fragment_enter,
            R.animator.fragment_exit
        ).replace(R.id.fragment_container, next, tag).commit();

      }
    }
  }

  // Back only closes an open drawer
  @Override
  public void onBackPressed() {
    // super is never called, so with no drawer open, back does nothing and the activity stays.
    if (drawerLayout.isDrawerOpen(Gravity.LEFT) ||
        drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
      drawerLayout.closeDrawers();
    }
  }

  public void openDrawer(){
    drawerLayout.openDrawer(Gravity.LEFT);
  }

  public void closeDrawer(){
    drawerLayout.closeDrawer(Gravity.LEFT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }


  /**
   * Uses activity-private preferences from getPreferences, not Application.preferences; a major
   * version upgrade resets hasSeenTutorial so the tutorial runs again.
   */
  private void showTutorialIfNeeded() {

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (VersionChecker.isMajorVersionUpgraded(this, preferences))
      preferences.edit().putBoolean("hasSeenTutorial", false).commit();

    if (!preferences.getBoolean("hasSeenTutorial", false)) {
      Analytics.logEvent(this, "tutorial_begin", null);
      new com.github.amlcurran.showcaseview.Tutorial(this).start();
    }
  }

  /**
   * Called for the LOGOUT drawer item after its analytics event.
   */
  protected void onLogoutSelected(Activity activity) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Reported on every creation, including recreation.
    ConversionTracker.reportConversion(this);

    setContentView(R.layout.activity_main);

    // Stores the intent's expired extra before onStart reads isExpired(), since onCreate always
    // runs first.
    handleExpiredIntent();

    // The flag image opens the left drawer, the same one LOCATIONS opens.
    CircleImageView flagImageView = (CircleImageView) findViewById(R.id.countryFlagImageView);
    flagImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
       drawerLayout.openDrawer(Gravity.LEFT);
      }
    });

    if (mapBackground == null)
    {
      mapBackground = new MapBackground(this);
      mapBackground.setMapResource(R.drawable.map_general);
    }

    // Re-applies the stored profile and lets subclasses update their UI through onProfileChanged.
    VpnProfile selectedProfile = VpnProfileManager.getInstance(this).getSelectedProfile();
    if (selectedProfile != null) {
      VpnProfileManager.getInstance(this).selectProfile(this, selectedProfile);
      onProfileChanged(selectedProfile);
    }

    // Groups without children act as plain items; returning false still lets groups with children
    // expand.
    navList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView listView, View view , int position, long id) {
        ActivityGroup group = navGroups.get(position);
        if (group.getChildren().size() < 1)
          onNavItemSelected(group);
        return false;
      }
    });

    // Was the activity restarting?
    if (findViewById(R.id.fragment_container) == null || savedInstanceState == null)
    {
      // Fresh start, with no saved state, picks the first screen.
      Fragment next;
      // E.g. last action connect and network up gives ConnectedFragment; last action connect but
      // offline gives DefaultFragment.
      Boolean wasConnected = Application.preferences.getBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, false);
      if (wasConnected && VpnUtils.isNetworkConnected(this)) {
        next = new ConnectedFragment();
      } else {
        next = new DefaultFragment();
      }

      // add, not replace, since the container is empty; the startup permission request (code 1000)
      // follows.
      getFragmentManager().beginTransaction().add(R.id.fragment_container, next, "fragment_1").commit();
      requestVpnPermission();
    } else {
      // On recreation the FragmentManager restores the fragment itself, so only session state is
      // restored here; failures are logged, not thrown.
      Application.restoreSessionState(savedInstanceState);
      try {
        SessionStateStore.restoreState(this, savedInstanceState);
      } catch (Exception e) {
        Log.e(TAG, "Failed to restore MainActivity state.", e);
      }
    }


  }

  @Override
  public void onStart() {

    super.onStart();
    // A new handler per start, bound before initVpnService so state messages have a target.
    statusHandler = new StatusHandler();
    statusHandler.setActivity(this);
    initVpnService();

    Boolean wasConnected = Application.preferences.getBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, false);
    Log.d(TAG, "Expired: " + isExpired());
    // Expired users get neither the reconnect nor the disconnect below.
    VpnUtils.setUserExpired(isExpired());
    if (!isExpired()) {
      if (wasConnected) {
        Log.d(TAG, "We used to be connected on startup!");
        // The last action was connect: reconnect, with "reconnect" as the source.
        VpnUtils.connectVpnIfInsecure(this, true, "reconnect");
      } else {
        Log.d(TAG, "We weren't connected before");
        // The last action was disconnect: on secure Wi-Fi any running session is ended, leaving
        // the preferences as they are.
        if (VpnUtils.isWifiSecure(this)) {
          disconnectAndLog();
        }
      }
    }
    watchdog = new Watchdog();
    watchdog.scheduleWatchdog(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Pairs with the bind in onStart's initVpnService.
    unbindVpnService();
  }

  @Override
  protected ArrayList<ActivityGroup> createNavItems() {
    return null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Messages arriving while paused are dropped; onResume reattaches.
    statusHandler.setActivity(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    statusHandler.setActivity(this);
  }

  protected void onNavItemSelected(ActivityGroup item)
  {
    // SEND_LOGS is handled before the switch and returns, so exportLogs runs for it.
    if (item.getId() == DrawerActivity.NavDrawerItemId.SEND_LOGS.toInt())
    {
      exportLogs();
      return;
    }
    DrawerActivity.NavDrawerItemId id = DrawerActivity.NavDrawerItemId.fromInt(item.getId());
    switch(id)
    {
      case LOCATIONS:
          drawerLayout.openDrawer(Gravity.LEFT);
        break;
      case FREE_VPN:
        Analytics.logEvent(this, "settings_refer_clck", null);
        startActivity(new Intent(this, GetFreeMonthActivity.class));
        break;
      case BUY_PLAN:
        Analytics.logEvent(this, "settings_upgrade_clck", null);
        UserSession session = UserSession.fromCurrentUser();
        ProductType productType = session.getProductType();
        // Trial, undefined or expired users go to the purchase flow; paying users get the
        // edit-subscription link.
        if (productType == ProductType.TRIAL || productType == ProductType.UNDEFINED || subscriptionExpired) {
          onBuyPlanStart();
        } else {
          LinkHelper.openLink("editSubscriptionLink", this);
        }
        break;
      case OPEN_TICKET:
        Intent openTicketIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email), null));
        startActivity(openTicketIntent);
        break;
      case SEND_LOGS:
        if (StorageChecker.isExternalStorageWritable())
          Toast.makeText(this, R.string.saved_logfile_to_sd, Toast.LENGTH_LONG).show();
        else
          Toast.makeText(this, R.string.error_saveng_logfile, Toast.LENGTH_LONG).show();
        break;
      case LOGOUT:
        Analytics.logEvent(this, "settings_signout", null);

        onLogoutSelected(this);
        break;

      default:
        break;
    }

  }

  /**
   * connectVpn returns at once when this is false; the base allows every connect.
   */
  protected boolean isConnectAllowed() {
    return true;
  }

  @Override
  protected void onLocationMenuRequested(boolean start) {
    if (start) {
      // Under OpenVPN any state but Disconnected, including null before the first callback, is
      // ended first; StatusHandler reconnects on Disconnected.
      if (VpnManager.getInstance().getProto() == Proto.OpenVPN && vpnState != VPNState.Disconnected) {
        locationMenuPending = true;
        disconnectAndLog();
      } else {
        // IKEv2, or OpenVPN already disconnected, connects straight away; start=false does
        // nothing.
        connectVpn("location_menu");
      }
    }
  }

  @Override
  protected void collapseProtocolGroup(boolean collapse) {
    // Collapses the group at PROTOCOL's index in navAdapter.
    navList.collapseGroup(navAdapter.indexOf(NavDrawerItemId.PROTOCOL));
  }

  @Override
  protected void onDrawerCloseRequested() {
    drawerLayout.closeDrawers();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Mirrors the restore in onCreate; failures are logged, not thrown.
    Application.saveSessionState(savedInstanceState);
    try {
      SessionStateStore.saveState(this, savedInstanceState);
    } catch (Exception e) {
      Log.e(TAG, "Failed to save MainActivity state.", e);
    }
  }

  /**
   * Order matters: the last action is saved as connect and the pending and cancel flags cleared
   * before any check, so they stay changed even when a missing profile or failed profile check
   * stops the connect later.
   */
  public void connectVpn(String source) {

    if (!isConnectAllowed()) return;

    SharedPreferences.Editor prefsEditor = Application.preferences.edit();
    prefsEditor.putBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, true);
    prefsEditor.apply();

    locationMenuPending = false;
    setConnectionCancelled(false);
    disconnectPending = false;

    // Marks an automatic connect as pending for ConnectivityChangeReceiver.
    ConnectivityChangeReceiver.autoConnectPending = true;

    VpnProfile selectedProfile = VpnProfileManager.getInstance(this).getSelectedProfile();
    if (selectedProfile == null)
    {
      Toast.makeText(this, "sel p null", Toast.LENGTH_SHORT).show();
      return;
    }
    onProfileChanged(selectedProfile);
    onProfileSelected(selectedProfile);
    // checkProfile returns a string resource id; anything but no_error_found stops silently.
    if (selectedProfile.checkProfile(this) != R.string.no_error_found)
      return;

    // prepare returns an intent when the user must still consent, and null when permission is
    // already held.
    Intent vpnIntent = VpnService.prepare(this);
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("source", source);
    intent.putExtras(bundle);

    if (vpnIntent != null) {
      VpnStatus.updateState("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
    try {
      // Start an Intent that will cause the prepare dialog to be created
      startActivityForResult(vpnIntent, 70, bundle);
      } catch (ActivityNotFoundException ane) {
        VpnStatus.logError(R.string.no_vpn_support_image);
    }
    } else {
      // With permission already held, both paths share request 70's connect code, and this intent
      // carries the source.
      onActivityResult(70, Activity.RESULT_OK, intent);
    }
  }

  /**
   * Called from connectVpn after onProfileChanged, with the same profile.
   */
  public void onProfileSelected(VpnProfile profile) {

  }

  public void disconnectVpn(boolean connectionCancelled) {
    // With the cancel flag already set, nothing is disconnected and the preferences are unchanged.
    if (isConnectionCancelled()) {
      Log.d(TAG, "Cancelled connection!");
      return;
    }

    SharedPreferences.Editor prefsEditor = Application.preferences.edit();
    prefsEditor.putBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, false);
    prefsEditor.apply();

    ConnectivityChangeReceiver.autoConnectPending = false;

    // The flag set here keeps StatusHandler from showing connecting or connected screens until
    // connectVpn clears it.
    setConnectionCancelled(connectionCancelled);
    boolean wasConnected = VpnManager.getInstance().disconnectVpn();
    Bundle b = new Bundle();
    // Elapsed time is in milliseconds, so 125000 becomes 125 seconds before formatting.
    b.putString("time_connected", MiscUtils.formatDuration((int)(VpnManager.getInstance().getElapsedTime()/1000)));
    Analytics.logEvent(this, "disconnect_success", b);
    if (!wasConnected)
    {
      // When VpnManager.disconnectVpn() returns false the cancel flag stays set, and the OpenVPN
      // listener ends the session when it next reports a state.
      disconnectPending = true;
    }
    else
    {
      setConnectionCancelled(false);
    }
  }

  /**
   * Unlike disconnectVpn, it leaves the last-connection preference and the cancel flag untouched
   * and only clears the auto-connect mark.
   */
  public void disconnectAndLog() {
    VpnManager.getInstance().disconnectVpn();
    Bundle b = new Bundle();
    b.putString("time_connected", MiscUtils.formatDuration((int)(VpnManager.getInstance().getElapsedTime()/1000)));
    Analytics.logEvent(this, "disconnect_success", b);

    ConnectivityChangeReceiver.autoConnectPending = false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    switch (request) {
      case 70: // VPN permission asked before connecting
        if (result == Activity.RESULT_OK) {
          // Delivered before onResume, or straight from connectVpn; a finishing activity starts none.
          if (!isFinishing()) {

            // The connecting screen, tagged "fragment_2", is shown before credentials are applied.
            getFragmentManager().beginTransaction().setCustomAnimations(
                R.animator.fragment_enter,
                R.animator.fragment_exit
            ).replace(R.id.fragment_container, new ConnectingFragment(), "fragment_2").commit();

            // connectVpn has just saved true here, so coming from it this usually holds.
            if (Application.preferences.getBoolean(ConnectivityChangeReceiver.SETTING_LAST_CONNECTION_ACTION_KEY, false)) {
              VpnUtils.startNullVpnIfInsecure(this);
            }
            VpnProfile profile = VpnProfileManager.getInstance(this).getSelectedProfile();
            Bundle b = new Bundle();
            b.putString("vpn_location", profile.getName());
            // data may be null, so the source is added only when present.
            if (data != null) {
              b.putString("vpn_connect_source", data.getExtras().getString("source"));
            }
            Analytics.logEvent(this, "connect_started", b);
            VpnManager.getInstance().applyCredentials(this);
          }
        } else if (result == Activity.RESULT_CANCELED) {
          // Other result codes leave the state as it is.
          VpnStatus.updateState("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        break;
      case 1000: // VPN permission asked on startup
        Bundle bundle = new Bundle();
        if ("contosoWiFiSecurity".equals("contoso"))
          bundle.putString("vpn_perm_given", result == Activity.RESULT_OK ? "yes" : "no");
        else
          bundle.putBoolean("vpn_perm_given", result == Activity.RESULT_OK);
        Analytics.logEvent(this, "vpn_perm_completed", bundle);
        // The tutorial check runs whether or not permission was granted.
        showTutorialIfNeeded();
        break;
      case 8880: // subscription purchase
        if (result == Activity.RESULT_OK) {
          // A purchase clears the expired flag in both the field and the preferences, then returns
          // to the default screen.
          subscriptionExpired = false;
          SharedPreferences.Editor editor = Application.preferences.edit();
          editor.putBoolean("expired", false).apply();
          getFragmentManager().beginTransaction().replace(R.id.fragment_container, new DefaultFragment()).commit();
        }
        break;
    }
  }

  private boolean exportLogs() {

    String state = Environment.getExternalStorageState();

    // Mounted read-write storage is needed; unmounted and read-only storage each show their own
    // toast and return false.
    if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      Toast.makeText(this, R.string.external_storage_is_not_mounted, Toast.LENGTH_LONG).show();
      return false;
    }

    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      Toast.makeText(this, R.string.external_storage_is_read_only, Toast.LENGTH_LONG).show();
      return false;
    }

    // The zip goes to the app's own Downloads folder on external storage.
    String zipLogLocation = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "acme_logs.zip";
    ZipUtils.zipPath(Application.logDirectory, zipLogLocation);

	  Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
    String subject = "Acme for Android - log files";
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    // The authority, package name plus ".logs", must match the one declared for the FileProvider;
    // the read grant lets the chosen mail app open the zip.
    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".logs", new File(zipLogLocation));
    sendIntent.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(Intent.createChooser(sendIntent, "Send Acme log files..."));

    return true;
  }

  private void requestVpnPermission() {

    Log.d(TAG, "Asking for VPN permission");
    Intent vpnIntent = null;
    try {
      // A thrown error is logged and treated like a null intent, so the tutorial path runs.
      vpnIntent = VpnService.prepare(getApplicationContext());
    } catch (Exception e) {
      Log.e(getClass().getSimpleName(), "Error preparing vpn service\n", e);
    }

    if (vpnIntent != null) {
      Analytics.logEvent(this, "vpn_perm_begin", null);
      VpnStatus.updateState("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
      try {
        // Start an Intent that will cause the prepare dialog to be created
        startActivityForResult(vpnIntent, 1000);
      } catch (ActivityNotFoundException ane) {
        VpnStatus.logError(R.string.no_vpn_support_image);
      }
    } else {
      Log.d(TAG, "We have the permission already");
      showTutorialIfNeeded();
    }
  }

  /**
   * IKEv2 path; unlike StatusHandler it neither checks the cancel flag nor whether the activity is
   * finishing, and commitAllowingStateLoss keeps it from throwing after state is saved.
   */
  private void updateFragment(VPNState state, long connectedAt) {
    FragmentManager fragmentManager = getFragmentManager();

    Fragment fragment = null;

    // Disconnected and ConnectionError both return to DefaultFragment; only Disconnected clears
    // the notification.
    if (state == VPNState.Disconnected) {
      fragment = new DefaultFragment();
      VpnUtils.cancelNotification(getBaseContext());
    } else if (state == VPNState.Connecting && !(fragmentManager.findFragmentById(R.id.fragment_container) instanceof ConnectingFragment)) {
      fragment = new ConnectingFragment();
    } else if (state == VPNState.Connected && !(fragmentManager.findFragmentById(R.id.fragment_container) instanceof ConnectedFragment)) {
      fragment = ConnectedFragment.newInstance(connectedAt);
      ConnectedNotifier.show(this);
    } else if (state == VPNState.ConnectionError) {
      fragment = new DefaultFragment();
    }


    if (fragment != null) {
      fragmentManager.beginTransaction().setCustomAnimations(
          R.animator.fragment_enter,
          R.animator.fragment_exit
      ).replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }
  }


  public void onProfileChanged(VpnProfile newProfile) {
  }

  public static void saveLatestProtocol(int protocolKey) {
    SharedPreferences.Editor editor = Application.preferences.edit();
    editor.putInt("latest_connected_protocol", protocolKey);
    // commit() writes synchronously, so a read right after sees the value.
    editor.commit();
  }

  private static boolean isConnectionCancelled() {
    // Kept in preferences rather than a field, so it survives recreation and the static handler
    // can read it.
    return Application.preferences.getBoolean("cancelled_connection", false);
  }

  public static void setConnectionCancelled(boolean cancelled) {
    SharedPreferences.Editor editor = Application.preferences.edit();
    editor.putBoolean("cancelled_connection", cancelled);
    editor.commit();
  }

  public void handleExpiredIntent() {
    // Runs only when the extra is present; otherwise the stored value stays.
    if (getIntent() != null && getIntent().hasExtra("expired")) {
      boolean isExpired = getIntent().getBooleanExtra("expired", false);
      Application.preferences.edit().putBoolean("expired", isExpired).apply();
    }
  }

  public boolean isExpired() {
    return Application.preferences.getBoolean("expired", false);
  }

  public void initVpnService() {
    // Unset means 0 (automatic, IKEv2), as ProtocolDrawerItem shows it. 2 selects OpenVPN.
    int protocol = Application.preferences.getInt("VPN_PROTOCOL", 0);
    // Values 0 and 1 select IKEv2 and 2 selects OpenVPN; any other value leaves the protocol
    // unchanged.
    switch (protocol) {
      case 0:
        VpnManager.getInstance().setProto(Proto.IKEv2);
        break;
      case 1:
        VpnManager.getInstance().setProto(Proto.IKEv2);
        break;
      case 2:
        VpnManager.getInstance().setProto(Proto.OpenVPN);
        break;
    }
    serviceConnection = VpnManager.getInstance().bindVpnService(this, new StateListener() {
      @Override
      public void onStateChanged(VPNState state) {


        Log.w(TAG, "vpnState = " + state);

        // The subclass hook runs first for every state, under both protocols.
        onVpnStateChanged(state);

        switch (state)
        {

          case Connected:
            // Connected and ConnectionError are logged with the selected profile's name.
            VpnProfile profile = VpnProfileManager.getInstance(BaseVpnActivity.this).getSelectedProfile();
            Bundle b = new Bundle();
            b.putString("vpn_location", profile.getName());
            Analytics.logEvent(BaseVpnActivity.this, "connect_success", b);
            break;

          case ConnectionError:
            profile = VpnProfileManager.getInstance(BaseVpnActivity.this).getSelectedProfile();
            b = new Bundle();
            b.putString("vpn_location", profile.getName());
            Analytics.logEvent(BaseVpnActivity.this, "connect_error", b);
            break;
        }



        // vpnState still holds the previous OpenVPN state here, since it is updated later, so this
        // catches Connecting followed by Disconnected.
        if (vpnState == VPNState.Connecting && state == VPNState.Disconnected) {
          Log.d(TAG, "Disconnected VPN: stopping nullvpn just in case it was still active");
          VpnUtils.stopNullVpn(getApplicationContext());
        } else if (state == VPNState.ConnectionError){
          Log.d(TAG, "Disconnected VPN on error: stopping nullvpn");
          VpnUtils.stopNullVpn(getApplicationContext());
        }

        switch (VpnManager.getInstance().getProto()) {
          case OpenVPN:
            switch (state) {
              case OpenVPN_ConnectionErrorNeedRestart:
                VpnUtils.showNotification(BaseVpnActivity.this, BaseVpnActivity.this.getString(R.string.vpn_failed_to_load),
                        BaseVpnActivity.this.getString(R.string.please_restart_your_device_to_fix), VpnUtils.NOTIFICATION_WIFI_ID, MainActivity.class);
                break;
            }
            vpnState = state;
            // E.g. disconnectVpn returned false, then Connecting arrives: the session is ended,
            // the flag cleared and Connecting is never posted; a Disconnected state is posted as
            // usual and the flag stays.
            if (disconnectPending && state != VPNState.Disconnected) {
              VpnManager.getInstance().disconnectVpn();
              disconnectPending = false;
              Bundle bundle = new Bundle();
              bundle.putString("time_connected", MiscUtils.formatDuration((int)(VpnManager.getInstance().getElapsedTime()/1000)));
              Analytics.logEvent(BaseVpnActivity.this, "disconnect_success", bundle);
            } else {
              // StatusHandler drops it while the activity is paused.
              statusHandler.obtainMessage(1, vpnState).sendToTarget();
            }
            break;
          case IKEv2:
            updateFragment(state, VpnManager.getInstance().getConnectedAt());
            break;
        }
      }
    });
  }

  public void unbindVpnService() {
    // Does nothing before the first bind.
    if (serviceConnection != null) {
      VpnManager.getInstance().unbindVpnService(this, serviceConnection);
    }
  }

  protected void onBuyPlanStart() {

  }

  /**
   * Called for each state before analytics and fragment updates.
   */
  protected void onVpnStateChanged(VPNState state) {

  }

}
