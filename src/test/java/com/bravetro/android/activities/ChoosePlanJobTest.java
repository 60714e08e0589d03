/*
 * Drives ChoosePlanActivity under Robolectric against the stub server and checks plan selection,
 * the prices shown, the SKU handed to the purchase flow, trial expiry, purchase verification and
 * restore. The open helper builds the activity and idles until its loader view is no longer
 * visible. The click helper clicks a view and then idles. The buy helper answers the pending
 * purchase request with a BuyActivity result and reads the requested SKU back from the IabHelper
 * log. Tests share static AppSettings, toast and log state, so each test sets the values it
 * depends on.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.IInAppBillingService;
import com.bravetro.android.AppSettings;
import com.bravetro.android.StubServerSupport;
import com.bravetro.android.billing.IabResult;
import com.bravetro.android.billing.Purchase;
import com.bravetro.android.utils.ActivityLauncher;
import com.webroot.mobile.android.securewifi.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChoosePlanJobTest {

  /**
   * Reading the static URL field loads StubServerSupport before any test runs; the length result
   * itself is discarded.
   */
  @BeforeClass
  public static void startStubServer() {
    StubServerSupport.URL.length();
  }

  /**
   * Clearing the paid-for-test purchase after every test keeps the owned purchase set up in
   * findPurchaseAndUnverifiedOwnedPurchase from leaking into later tests.
   */
  @After
  public void unpaid() throws Exception {
    IInAppBillingService.setPaidForTest(null, null);
  }

  /** New user: DispatchActivity opens the plan screen; pick, buy (unpaid), restore, back. */
  @Test
  public void choosePlanAndBuyAsNewUser() {
    // For a new user, DispatchActivity's setup starts the plan screen for a result, and that
    // request is read back on the next line.
    Activity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
    IntentForResult started = shadowOf(dispatch).getNextStartedActivityForResult();
    assertEquals(ActivityLauncher.REQUEST_CHOOSE_PLAN, started.requestCode);
    // Dispatch has already cleared the first-launch flag; the back press at the end must set it to
    // true again.
    assertFalse(AppSettings.isFirstLaunch());
    ChoosePlanActivity choose = open(started.intent);
    // Naming dispatch as the caller lets the back-press logic see DispatchActivity as the screen
    // that opened the plan chooser.
    shadowOf(choose).setCallingActivity(dispatch.getComponentName());

    assertEquals("$39.99 / year, auto-renewal", text(choose, R.id.priceYearTextView));
    assertEquals("$3.99 / month, auto-renewal", text(choose, R.id.priceMonthTextView));
    // Neither check is set at first, so the yearly and three-device marks are the visible ones.
    assertChecks(choose, false, false);
    click(choose, R.id.monthRelativeLayout);
    click(choose, R.id.deviceCount5Container);
    assertChecks(choose, true, true);
    // Choosing five devices moves both prices to the higher tier, while the chosen period leaves
    // the price texts unchanged.
    assertEquals("$59.99 / year, auto-renewal", text(choose, R.id.priceYearTextView));
    assertEquals("$5.99 / month, auto-renewal", text(choose, R.id.priceMonthTextView));

    click(choose, R.id.continuePurchaseColorButton);
    // The loader stays visible while the purchase request is pending, and it is hidden again once
    // the cancelled result arrives.
    assertEquals(View.VISIBLE, choose.findViewById(R.id.loaderImageView).getVisibility());
    // The SKU names come from the Parse config the stub server serves.
    assertEquals("sub.trial.monthly.5", buy(choose));
    // BuyActivity returns a cancelled result, which is surfaced as IabResult code -1005 in a
    // toast.
    assertEquals("Error: -1005:User cancelled", ShadowToast.getTextOfLatestToast());
    assertEquals(View.INVISIBLE, choose.findViewById(R.id.loaderImageView).getVisibility());
    // A launch from dispatch logs no upgrade_in_app_canceled event; the launch in the next test
    // does.
    assertFalse(logged("upgrade_in_app_canceled"));

    click(choose, R.id.restorePurchasesTextView);
    // Restoring with no owned purchases shows the message in a DialogFragment tagged webrootToast
    // and starts no other activity.
    DialogFragment toast = (DialogFragment) choose.getFragmentManager().findFragmentByTag("webrootToast");
    assertEquals(choose.getString(R.string.you_dont_have_active_subscriptions),
        ((TextView) toast.getDialog().findViewById(R.id.toastMessageTextView)).getText().toString());
    assertNull(shadowOf(choose).getNextStartedActivityForResult());

    choose.onBackPressed();
    assertTrue(choose.isFinishing());
    assertTrue(AppSettings.isFirstLaunch());
  }

  /** Cancelling an upgrade is logged as such; back from another caller keeps the first-launch flag. */
  @Test
  public void upgradeCancelAndBackFromOtherCaller() {
    // The flag starts out false here, and a back press from a caller other than dispatch must
    // leave it false.
    AppSettings.setFirstLaunch(false);
    Activity main = Robolectric.buildActivity(Activity.class).get();
    ActivityLauncher.startChoosePlanActivity(main, true, false, true);
    ChoosePlanActivity choose = open(shadowOf(main).getNextStartedActivity());
    shadowOf(choose).setCallingActivity(main.getComponentName());
    click(choose, R.id.continuePurchaseColorButton);
    // Without any clicks, the defaults of yearly and three devices give sub.trial.yearly.3.
    assertEquals("sub.trial.yearly.3", buy(choose));
    assertTrue(logged("upgrade_in_app_canceled"));
    choose.onBackPressed();
    assertFalse(AppSettings.isFirstLaunch());
  }

  /** Plan = period x device count: the check marks and the SKU that continue buys follow it. */
  @Test
  public void planFollowsPeriodAndDeviceCount() {
    ChoosePlanActivity choose = open(new Intent());
    // Each row holds a period view, a device view, the expected monthly check, the expected
    // five-device check and the expected SKU. For example, annual with five devices gives
    // monthly=false, five=true and sub.trial.yearly.5.
    Object[][] cases = {
        {R.id.monthRelativeLayout, R.id.deviceCount3Container, true, false, "sub.trial.monthly.3"},
        {R.id.annualRelativeLayout, R.id.deviceCount5Container, false, true, "sub.trial.yearly.5"},
        {R.id.monthRelativeLayout, R.id.deviceCount5Container, true, true, "sub.trial.monthly.5"},
        {R.id.annualRelativeLayout, R.id.deviceCount3Container, false, false, "sub.trial.yearly.3"},
    };
    for (Object[] c : cases) {
      // The device count is clicked before the period. Consecutive rows differ in at least one
      // choice, so every row changes the selection left by the row before it.
      click(choose, (int) c[1]);
      click(choose, (int) c[0]);
      assertChecks(choose, (boolean) c[2], (boolean) c[3]);
      click(choose, R.id.continuePurchaseColorButton);
      assertEquals(c[4], buy(choose));
    }
  }

  /** Expired 168 minutes after the stored purchase date; prices then come from the full SKUs. */
  @Test
  public void trialExpiry() {
    long now = System.currentTimeMillis();
    ChoosePlanActivity choose = open(new Intent());
    // Before any purchase date has been set, the trial does not count as expired.
    assertFalse(choose.isTrialExpired());
    // 167 minutes is 10,020,000 ms before now, just inside the cutoff; 169 minutes (10,140,000 ms)
    // on the next check is just past it.
    AppSettings.setPurchaseDate(now - 167 * 60000L);
    assertFalse(choose.isTrialExpired());
    AppSettings.setPurchaseDate(now - 169 * 60000L);
    assertTrue(choose.isTrialExpired());

    // A fresh activity reads the now-expired purchase date when it is created, yet it shows the
    // same price strings as during the trial.
    ChoosePlanActivity expired = open(new Intent());
    click(expired, R.id.deviceCount5Container);
    assertEquals("$59.99 / year, auto-renewal", text(expired, R.id.priceYearTextView));
    assertEquals("$5.99 / month, auto-renewal", text(expired, R.id.priceMonthTextView));
    click(expired, R.id.deviceCount3Container);
    assertEquals("$39.99 / year, auto-renewal", text(expired, R.id.priceYearTextView));
  }

  /** A verified purchase goes to registration only when its payload is the encoded username. */
  @Test
  public void verifiedPurchaseGoesToRegisterOnlyWithMatchingPayload() throws Exception {
    AppSettings.setUsername("user@example.com");
    ChoosePlanActivity choose = open(new Intent());
    // NO_WRAP leaves out the trailing newline that Base64.DEFAULT appends, so the two payloads
    // differ only by that newline and only the DEFAULT form passes verification.
    byte[] name = "user@example.com".getBytes();
    Purchase other = purchase("sub.trial.yearly.3", "tok-1", Base64.encodeToString(name, Base64.NO_WRAP));
    assertFalse(choose.verifyPurchase(other));
    choose.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), other);
    assertEquals("Error purchasing. Authenticity verification failed.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(choose).getNextStartedActivityForResult());
    // A purchase that fails verification records no purchase date, while the accepted one on the
    // lines below stores a positive date.
    assertEquals(0L, AppSettings.getPurchaseDate());

    Purchase own = purchase("sub.trial.yearly.3", "tok-2", Base64.encodeToString(name, Base64.DEFAULT));
    choose.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), own);
    IntentForResult register = shadowOf(choose).getNextStartedActivityForResult();
    assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
    // The registration intent carries the purchase token and the SKU as string extras.
    assertEquals("tok-2", register.intent.getStringExtra("token"));
    assertEquals("sub.trial.yearly.3", register.intent.getStringExtra("sku"));
    assertTrue(AppSettings.getPurchaseDate() > 0);
  }

  /** findPurchase matches the SKU exactly; an owned purchase whose signature fails is never found. */
  @Test
  public void findPurchaseAndUnverifiedOwnedPurchase() throws Exception {
    ChoosePlanActivity choose = open(new Intent());
    // findPurchase and the purchases field are private, so both are reached through reflection.
    Method find = ChoosePlanActivity.class.getDeclaredMethod("findPurchase", String.class);
    find.setAccessible(true);
    assertNull(find.invoke(choose, "sub.trial.yearly.3"));
    Purchase a = purchase("sub.trial.monthly.3", "a", "");
    Purchase b = purchase("sub.trial.yearly.3", "b", "");
    Field purchases = ChoosePlanActivity.class.getDeclaredField("purchases");
    purchases.setAccessible(true);
    purchases.set(choose, Arrays.asList(a, b));
    assertSame(b, find.invoke(choose, "sub.trial.yearly.3"));
    // A bare prefix of a stored SKU is not matched, because the lookup needs the whole product id.
    assertNull(find.invoke(choose, "sub.trial.yearly"));

    // This signature string does not verify, so the inventory query fails when the activity opens,
    // and the owned purchase is neither listed nor found by findPurchase.
    IInAppBillingService.setPaidForTest(new JSONObject().put("productId", "sub.trial.yearly.3")
        .put("purchaseToken", "t").toString(), "bm90IGEgc2lnbmF0dXJl");
    ChoosePlanActivity unverified = open(new Intent());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to query inventory"));
    assertNull(find.invoke(unverified, "sub.trial.yearly.3"));
    click(unverified, R.id.continuePurchaseColorButton);
    assertEquals("sub.trial.yearly.3", buy(unverified));
    // Buying that SKU anyway ends with code -1003, and the flow starts no registration.
    assertEquals("Error: -1003:Purchase signature verification failed", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(unverified).getNextStartedActivityForResult());
  }

  private static ChoosePlanActivity open(Intent intent) {
    ChoosePlanActivity choose = Robolectric.buildActivity(ChoosePlanActivity.class, intent).setup().get();
    // The loader covers the initial config and inventory loading, so waiting for it to hide means
    // the prices and purchases are ready.
    StubServerSupport.idleUntil(() -> choose.findViewById(R.id.loaderImageView).getVisibility() != View.VISIBLE);
    return choose;
  }

  /** Answers the started purchase screen with the stand-in's buy screen; returns the SKU asked for. */
  private static String buy(ChoosePlanActivity choose) {
    IntentForResult buy = shadowOf(choose).getNextStartedActivityForResult();
    // Only create() is called on BuyActivity. Its result code and result intent are then fed back
    // to ChoosePlanActivity through receiveResult.
    BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, buy.intent).create().get();
    shadowOf(choose).receiveResult(buy.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    String sku = null;
    // Log entries pile up across several buys within one test, as in the
    // planFollowsPeriodAndDeviceCount loop, so the last matching entry is the one for this buy. If
    // none matches, the result is null.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IabHelper")) {
      if (item.msg.startsWith("Constructing buy intent for ")) {
        sku = item.msg.substring("Constructing buy intent for ".length());
      }
    }
    return sku;
  }

  private static Purchase purchase(String sku, String token, String payload) throws Exception {
    // The purchase uses item type subs and JSON holding productId, purchaseToken and
    // developerPayload, with no signature.
    return new Purchase("subs", new JSONObject().put("productId", sku).put("purchaseToken", token)
        .put("developerPayload", payload).toString());
  }

  private static boolean logged(String event) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
      // The trailing space after the event name keeps a name from matching a longer event that
      // starts with it.
      if (item.msg.startsWith("event " + event + " ")) {
        return true;
      }
    }
    return false;
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // The condition is true at once, so the idle step runs whatever the click queued without
    // waiting on any view.
    StubServerSupport.idleUntil(() -> true);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void assertChecks(Activity a, boolean monthly, boolean fiveDevices) {
    // Each pair of marks is asserted in both directions, so exactly one period mark and one
    // device-count mark may be visible at a time.
    assertEquals(monthly, a.findViewById(R.id.selectedMonthImageView).getVisibility() == View.VISIBLE);
    assertEquals(!monthly, a.findViewById(R.id.selectedYearImageView).getVisibility() == View.VISIBLE);
    assertEquals(fiveDevices, a.findViewById(R.id.deviceCount5ImageView).getVisibility() == View.VISIBLE);
    assertEquals(!fiveDevices, a.findViewById(R.id.deviceCount3ImageView).getVisibility() == View.VISIBLE);
  }
}
