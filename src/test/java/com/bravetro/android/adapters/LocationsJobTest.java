/*
 * Exercises the VPN location drawer of MainActivity together with VpnListAdapter: opening,
 * searching, starring favourites, choosing a location and connecting. It also checks the adapter's
 * grouping and ordering on its own. The activity tests reuse MainScreenJobTest's launch, engine
 * and teardown helpers. They read the list by the text of its laid-out rows, so they advance the
 * main looper in 16 ms frames until layout catches up. Favourite changes reach the API
 * asynchronously and are confirmed through log lines under the FAVORITES tag or through the
 * errorDialog fragment.
 */
package com.bravetro.android.adapters;

import static com.bravetro.android.activities.MainScreenJobTest.engine;
import static com.bravetro.android.activities.MainScreenJobTest.engineStart;
import static com.bravetro.android.activities.MainScreenJobTest.grantVpnPermission;
import static com.bravetro.android.activities.MainScreenJobTest.idle;
import static com.bravetro.android.activities.MainScreenJobTest.lastEvent;
import static com.bravetro.android.activities.MainScreenJobTest.launchMain;
import static com.bravetro.android.activities.MainScreenJobTest.runEngine;
import static com.bravetro.android.activities.MainScreenJobTest.screen;
import static com.bravetro.android.activities.MainScreenJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.StubServerSupport;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.activities.MainScreenJobTest;
import com.bravetro.android.fragments.ConnectedFragment;
import com.bravetro.android.fragments.ConnectingFragment;
import com.velrolio.sdk.Proto;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.VpnProfile;
import com.webroot.mobile.android.securewifi.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.strongswan.android.logic.CharonVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choose a VPN location, search the list and keep favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // the whole list fits on the screen
public class LocationsJobTest {
  /**
   * Expected rows top to bottom, each group title followed by its locations in display order.
   */
  private static final String[] ALL = {"Most recommended", "United Kingdom", "United States - East",
      "All locations", "Germany", "Japan", "United States - West"};

  @BeforeClass
  public static void startStubServer() {
    assertNotNull(StubServerSupport.URL);
  }

  @After
  public void tearDown() {
    // Delegates to MainScreenJobTest so both classes leave shared state the same way.
    new MainScreenJobTest().tearDown();
  }

  /** The drawer's rows top to bottom: group titles and location names. */
  private static List<String> rows(ExpandableListView list) {
    List<String> rows = new ArrayList<>();
    // getChildCount counts only laid-out rows, which is why the class config makes the screen tall
    // enough for the whole list.
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView title = list.getChildAt(i).findViewById(R.id.vpnGroupTextView);
      // A group header carries vpnGroupTextView and a location row carries vpnItemTitleTextView; a
      // row with neither would fail on null.
      if (title == null) {
        title = list.getChildAt(i).findViewById(R.id.vpnItemTitleTextView);
      }
      rows.add(title.getText().toString());
    }
    return rows;
  }

  private static void awaitRows(ExpandableListView list, String... expected) {
    // Each poll lets one frame pass, then compares the whole row list, order included.
    StubServerSupport.idleUntil(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // a frame lays the list out
      return rows(list).equals(Arrays.asList(expected));
    });
  }

  private static View row(ExpandableListView list, String name) {
    // The index is among visible children; an absent name gives -1 and so a null view.
    return list.getChildAt(rows(list).indexOf(name));
  }

  private static void choose(ExpandableListView list, String name) {
    // The list position adds the first visible position to the child index, so it stays right if
    // the list has scrolled.
    int position = list.getFirstVisiblePosition() + rows(list).indexOf(name);
    list.performItemClick(row(list, name), position, list.getItemIdAtPosition(position));
    idle();
  }

  /** Frames drawn for a second, as the device draws them: the drawer slides with them. */
  private static void drawFrames(Activity activity) {
    // A 1x1 bitmap is enough because drawing is only needed to move the drawer animation along: 60
    // frames of 16 ms, about 960 ms.
    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    for (int i = 0; i < 60; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      activity.getWindow().getDecorView().draw(canvas);
    }
  }

  private static int favouritesLogged() {
    // Each successful favourite change is counted by its log line.
    return ShadowLog.getLogsForTag("FAVORITES").size();
  }

  @Test
  public void choosesSearchesAndKeepsFavourites() throws Exception {
    // Opens the drawer from the flag, filters it, adds and removes Japan as a favourite, then
    // chooses Germany and follows the connection through.
    MainActivity main = launchMain();
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    ExpandableListView list = main.findViewById(R.id.left_drawer_list);
    main.findViewById(R.id.countryFlagImageView).performClick();
    drawFrames(main);
    assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    awaitRows(list, ALL);
    assertEquals(View.VISIBLE, row(list, "Japan").findViewById(R.id.favoriteImageView).getVisibility());

    EditText search = main.findViewById(R.id.searchEditText);
    search.setText(" UNITED"); // case and outer spaces ignored
    awaitRows(list, "Most recommended", "United Kingdom", "United States - East",
        "All locations", "United States - West");
    // A search matching nothing still shows the All locations header.
    search.setText("atlantis");
    awaitRows(list, "All locations");
    search.setText("");
    awaitRows(list, ALL);

    // The star adds Japan to the favourites through the API; a second tap removes it there again
    AppSettings.setSessionToken("t11-locations", true); // favourites are kept per session
    row(list, "Japan").findViewById(R.id.favoriteImageView).performClick();
    // The starred location moves into a new Favorites group at the top and leaves All locations.
    awaitRows(list, "Favorites", "Japan", "Most recommended", "United Kingdom",
        "United States - East", "All locations", "Germany", "United States - West");
    // The log line appears only after the API call, so waiting on it keeps the second tap from
    // racing the first.
    StubServerSupport.idleUntil(() -> favouritesLogged() == 1);
    assertEquals("Japan was added to favorites", ShadowLog.getLogsForTag("FAVORITES").get(0).msg);
    row(list, "Japan").findViewById(R.id.favoriteImageView).performClick();
    awaitRows(list, ALL);
    StubServerSupport.idleUntil(() -> favouritesLogged() == 2);
    assertEquals("Japan was removed from favorites", ShadowLog.getLogsForTag("FAVORITES").get(1).msg);
    // Neither change produced the error dialog.
    assertNull(main.getFragmentManager().findFragmentByTag("errorDialog"));

    // Choosing Germany selects it, closes the drawer and connects to it
    choose(list, "Germany");
    // Choosing starts a connection, which needs the VPN permission granted.
    grantVpnPermission(main);
    drawFrames(main);
    assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    assertEquals("Germany", text(main, R.id.selectedLocationTextView));
    assertEquals(View.VISIBLE, main.findViewById(R.id.countryFlagImageView).getVisibility());
    assertTrue(screen(main) instanceof ConnectingFragment);
    Intent start = engineStart();
    // The engine's start intent carries the chosen location's gateway.
    assertEquals("de-2.vpn.example.net", start.getStringExtra("gateway"));
    runEngine(start);
    StubServerSupport.idleUntil(() -> screen(main) instanceof ConnectedFragment);
    assertEquals("Germany", text(main, R.id.selectedLocationTextView));
  }

  /** Under OpenVPN a location chosen while connected is connected once the old one is down. */
  @Test
  public void openVpnSwitchesLocationAfterThePendingDisconnect() throws Exception {
    // With a connection up, choosing Germany waits: there is no connect_started event until the
    // old connection is down, and only then does it connect to Germany.
    MainActivity main = launchMain();
    // The protocol is set before the connection comes up.
    VpnManager.getInstance().setProto(Proto.OpenVPN);
    // Runs the engine on a made-up intent so the screen starts out connected.
    runEngine(new Intent(main, CharonVpnService.class).putExtra("username", "u")
        .putExtra("gateway", "g").putExtra("password", "p"));
    ExpandableListView list = main.findViewById(R.id.left_drawer_list);
    main.findViewById(R.id.countryFlagImageView).performClick();
    drawFrames(main);
    assertTrue(screen(main) instanceof ConnectedFragment);
    awaitRows(list, ALL);

    choose(list, "Germany");
    assertTrue(screen(main) instanceof ConnectedFragment); // waits for the disconnect
    assertNull(lastEvent("connect_started"));
    engine.disconnect(); // the old connection goes down
    idle();
    grantVpnPermission(main);
    assertTrue(screen(main) instanceof ConnectingFragment);
    assertEquals("Germany", text(main, R.id.selectedLocationTextView));
    assertTrue(lastEvent("connect_started").contains("vpn_location=Germany"));
  }

  /** Groups and order (ProfileComparator, case ignored) from setProfiles and addProfile. */
  @Test
  public void groupsAndOrdersLocations() {
    // Checks the adapter alone: favourites first, then recommended or private, then the rest, each
    // group sorted ignoring case.
    VpnListAdapter adapter = new VpnListAdapter(Robolectric.buildActivity(Activity.class).setup().get());
    adapter.setProfiles(Arrays.asList(profile("beta", false, false), profile("gamma", true, true),
        profile("Delta", false, true), profile("Alpha", false, false)));
    assertGroups(adapter, "[[gamma], [Delta], [Alpha, beta]]"); // favourite wins over recommended

    VpnProfile charlie = profile("charlie", false, false);
    charlie.isPrivate = true; // a private location joins the second group
    adapter.addProfile(charlie);
    VpnProfile aardvark = profile("Aardvark", false, false);
    // A public location joins All locations, sorted ahead of Alpha.
    aardvark.isPublic = true;
    adapter.addProfile(aardvark);
    assertGroups(adapter, "[[gamma], [charlie, Delta], [Aardvark, Alpha, beta]]");

    adapter.setProfiles(new ArrayList<VpnProfile>());
    assertGroups(adapter, "[[]]"); // All locations stays, empty
  }

  private static VpnProfile profile(String name, boolean favorite, boolean recommended) {
    // Builds a profile by setting its fields directly, with no other flags.
    VpnProfile p = new VpnProfile();
    p.mName = name;
    p.isFavorite = favorite;
    p.isMostRecommended = recommended;
    return p;
  }

  private static void assertGroups(VpnListAdapter adapter, String expected) {
    // Flattens the adapter into names per group, so one toString comparison checks both grouping
    // and order, for example "[[gamma], [Delta], [Alpha, beta]]".
    List<List<String>> groups = new ArrayList<>();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      List<String> names = new ArrayList<>();
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        names.add(adapter.getProfile(g, c).getName());
      }
      groups.add(names);
    }
    assertEquals(expected, groups.toString());
  }

  /** A favourite change the API refuses shows handleFavoriteError's dialog; the local toggle stays. */
  @Test
  public void favouriteErrorsShowTheErrorDialog() {
    // Drives setFavorite against stub answers that refuse it; the dialog shows the server's
    // reason, and the local grouping keeps the requested state.
    StubServerSupport.signIn();
    AppSettings.setSessionToken("t11-favourites", true);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    VpnListAdapter adapter = new VpnListAdapter(activity);
    VpnProfile japan = profile("Japan", true, false);
    japan.setUUID("loc-jp");
    japan.isPublic = true;
    adapter.setProfiles(Arrays.asList(japan));

    adapter.setFavorite(japan, false); // not a favourite on the server: 404
    assertEquals("This favorite location was not found.", awaitErrorDialog(activity));
    assertGroups(adapter, "[[Japan]]"); // moved to All locations all the same

    // Adding succeeds and is logged before the same add is repeated.
    adapter.setFavorite(japan, true);
    StubServerSupport.idleUntil(() -> favouritesLogged() == 1);
    adapter.setFavorite(japan, true); // already a favourite: 409
    assertEquals("This location is already in your favorites.", awaitErrorDialog(activity));
    // With Japan a favourite there are two groups: Favorites holds it, and All locations is empty.
    assertGroups(adapter, "[[Japan], []]");
    // Removed again, which the second log line confirms.
    adapter.setFavorite(japan, false);
    StubServerSupport.idleUntil(() -> favouritesLogged() == 2);
  }

  private static String awaitErrorDialog(Activity activity) {
    // A one-element array lets the lambda hand the found fragment out.
    DialogFragment[] dialog = new DialogFragment[1];
    StubServerSupport.idleUntil(() ->
        (dialog[0] = (DialogFragment) activity.getFragmentManager().findFragmentByTag("errorDialog")) != null);
    String shown = ((TextView) dialog[0].getDialog().findViewById(R.id.textErrorDialogTextView)).getText().toString();
    // Dismissing and running pending transactions removes the fragment now, so the next call
    // cannot find this dialog again.
    dialog[0].dismiss();
    activity.getFragmentManager().executePendingTransactions();
    return shown;
  }
}
