/*
 * A Robolectric test that walks the first-run tutorial in MainActivity. It signs in, loads the
 * locations, takes the intent that opens the main screen, and launches that screen with the VPN
 * permission granted. Each showcase is dismissed by tapping its OK button at the point where
 * TextDrawer draws it, and the test checks the view each showcase targets. Reflection reads the
 * private target and text-drawer fields, and frames advances the clock and redraws, so that the
 * drawer animations finish. Finally the test checks that the stored flags stop a second run, and
 * that lowering MAJOR_VERSION brings the tutorial back.
 */
package com.github.amlcurran.showcaseview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravetro.android.StubServerSupport;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.utils.ApiUtils;
import com.bravetro.android.utils.DrawerListHelper;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.webroot.mobile.android.securewifi.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The first-run tutorial (Tutorial, ShowcaseView, TextDrawer): each showcase dismissed by its OK; shown once per major version. */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest {

  @BeforeClass
  public static void startStubServer() {
    // Fails the class up front when StubServerSupport has no URL.
    assertNotNull(StubServerSupport.URL);
  }

  @Test
  public void firstStartWalksTheTutorialOnceAndAgainAfterAMajorUpgrade() throws Exception {
    StubServerSupport.signIn();
    Application app = RuntimeEnvironment.getApplication();
    // What the app does after a successful licence check: load the locations, then open the main screen.
    ApiUtils.fetchVpnLocations(app, false, null);
    // Polls until loading the locations has started the main screen; that intent is reused for
    // every launch below.
    StubServerSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent mainIntent = shadowOf(app).getNextStartedActivity();

    MainActivity main = startWithVpnPermission(mainIntent);
    DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
    assertEquals(main.findViewById(R.id.locationsMenuButton), target(onlyShowcase(main)));

    tapOk(main, onlyShowcase(main));
    // The first OK opens the left drawer, and the test waits for its animation to finish.
    frames(main, () -> drawers.isDrawerOpen(Gravity.LEFT));
    View firstRow = DrawerListHelper.findFirstTaggedChild(main);
    assertEquals(firstRow.findViewById(R.id.vpnItemFlagImageView), target(onlyShowcase(main)));

    tapOk(main, onlyShowcase(main));
    assertEquals(firstRow.findViewById(R.id.favoriteImageView), target(onlyShowcase(main)));

    tapOk(main, onlyShowcase(main));
    ShowcaseView connect = onlyShowcase(main);
    assertEquals(main.findViewById(R.id.btnConnect), target(connect));
    assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("hasSeenTutorial", false));
    // After the third OK the tutorial is stored as seen, with major version 1.
    assertEquals(1, main.getPreferences(Context.MODE_PRIVATE).getInt("MAJOR_VERSION", -1));

    // The settings drawer opened while the tutorial runs adds the Wi-Fi security switch's showcase.
    main.findViewById(R.id.settingsMenuButton).performClick();
    frames(main, () -> drawers.isDrawerOpen(Gravity.RIGHT));
    List<ShowcaseView> shown = showcases(main);
    assertEquals(2, shown.size());
    assertEquals(main.findViewById(R.id.wifi_security_switch), target(shown.get(1)));
    tapOk(main, shown.get(1));
    // The showcase for the settings drawer is the tutorial's last step: once it is dismissed no
    // tutorial is current, though the connect showcase is still up until its own OK.
    assertNull(Tutorial.current());
    tapOk(main, connect);
    assertEquals(0, showcases(main).size());

    // A second launch shows no showcase, because the stored flags mark the tutorial as seen.
    assertEquals(0, showcases(startWithVpnPermission(mainIntent)).size());

    // Storing 0, below the 1 written during the walk, counts as a major upgrade, and the tutorial
    // starts again from its first showcase.
    main.getPreferences(Context.MODE_PRIVATE).edit().putInt("MAJOR_VERSION", 0).commit();
    MainActivity upgraded = startWithVpnPermission(mainIntent);
    assertEquals(upgraded.findViewById(R.id.locationsMenuButton), target(onlyShowcase(upgraded)));
  }

  /** Launches the main screen, which asks for the VPN permission at start; the user grants it. */
  private static MainActivity startWithVpnPermission(Intent intent) {
    // A non-null prepare result makes MainActivity ask for the permission with
    // startActivityForResult; it is reset to null before the result arrives, so later checks find
    // the permission granted.
    ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
    ShadowVpnService.setPrepareResult(null);
    // No showcase appears while the permission request is still open.
    assertEquals(0, showcases(main).size());
    shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
    // With a condition that always holds, this still runs 31 frames, because frames checks only
    // from frame 30 on.
    frames(main, () -> true);
    return main;
  }

  private static List<ShowcaseView> showcases(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    List<ShowcaseView> shown = new ArrayList<>();
    for (int i = 0; i < content.getChildCount(); i++) {
      // Only visible ShowcaseViews placed directly in the content view count; a dismissed one is
      // GONE.
      if (content.getChildAt(i) instanceof ShowcaseView && content.getChildAt(i).getVisibility() == View.VISIBLE) {
        shown.add((ShowcaseView) content.getChildAt(i));
      }
    }
    return shown;
  }

  private static ShowcaseView onlyShowcase(Activity activity) {
    List<ShowcaseView> shown = showcases(activity);
    assertEquals(1, shown.size());
    return shown.get(0);
  }

  /** The showcase's target view (its ViewTarget holding the view). */
  private static View target(ShowcaseView showcase) throws Exception {
    // Reads the private ShowcaseView.target field and then the view held inside that ViewTarget.
    return (View) field(ViewTarget.class, "view").get(field(ShowcaseView.class, "target").get(showcase));
  }

  /** Taps the OK that TextDrawer draws at the right end of the text frame (x + width + d - 27 - 2d, y + d). */
  private static void tapOk(Activity activity, ShowcaseView showcase) throws Exception {
    // Drawn first, so that the text drawer has computed its text position before it is read.
    draw(activity);
    float[] text = ((TextDrawer) field(ShowcaseView.class, "textDrawer").get(showcase)).getBestTextPosition();
    float d = activity.getResources().getDimension(R.dimen.text_padding);
    int[] at = new int[2];
    showcase.getLocationInWindow(at);
    // text[0] is the left edge and text[2] the width, truncated to an int; x reduces to the left
    // edge + width − d − 27, for example window x 0, left 50, width 200 and d = 10 give 50 + 200 +
    // 10 − 27 − 20 = 213.
    float x = at[0] + text[0] + (int) text[2] + d - 27 - 2 * d;
    float y = at[1] + text[1] + d;
    long now = SystemClock.uptimeMillis();
    View root = activity.getWindow().getDecorView();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // Down and up at the same point 50 ms apart, sent through the decor view so the showcase gets
    // them as a real tap.
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    assertEquals(View.GONE, showcase.getVisibility());
    frames(activity, () -> true);
  }

  private static void draw(Activity activity) {
    View root = activity.getWindow().getDecorView();
    // Draws into a bitmap the size of the decor view, which needs the layout done by setup to give
    // it a non-zero size.
    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  /** Lets frames pass (clock, layout and drawing, which runs drawer animations) until the condition holds. */
  private static void frames(Activity activity, BooleanSupplier condition) {
    // Up to 200 frames of 16 ms, about 3.2 s of simulated time; the first 30 always run, so
    // animations can settle before the condition is checked.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      draw(activity);
      if (i >= 30 && condition.getAsBoolean()) {
        return;
      }
    }
    // The condition did not hold within 200 frames, and the test fails.
    throw new AssertionError("condition not reached");
  }

  private static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
