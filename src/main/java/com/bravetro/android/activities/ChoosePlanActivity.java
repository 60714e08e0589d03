/*
 * Lets the user pick a subscription by billing period and device count, shows store prices for it,
 * and either starts an in-app billing purchase or hands an existing purchase to the register
 * screen. onCreate binds views, sets the default choice of annual with three devices, and starts
 * billing setup; once setup succeeds, SKU ids are loaded from Parse config, a receiver for
 * purchase-update broadcasts is registered, and the inventory query fills purchases, ownedSkus and
 * the price labels. Each tile click updates period or deviceCount, then plan through updatePlan,
 * then the highlights and prices. Continue maps plan to a trial SKU and either reuses an owned
 * purchase or launches the purchase flow, whose result comes back through onActivityResult and
 * purchaseFinishedListener. The billing callbacks share iabHelper and return early once onDestroy
 * has set it to null.
 */
package com.bravetro.android.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseConfig;
import com.parse.ParseException;
import com.velrolio.sdk.VpnManager;
import com.bravetro.android.AppSettings;
import com.bravetro.android.billing.ActionReceiver;
import com.bravetro.android.billing.IabException;
import com.bravetro.android.billing.IabHelper;
import com.bravetro.android.billing.IabResult;
import com.bravetro.android.billing.Inventory;
import com.bravetro.android.billing.Purchase;
import com.bravetro.android.billing.SkuDetails;
import com.bravetro.android.dialogs.ToastDialog;
import com.bravetro.android.utils.ActivityLauncher;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.android.securewifi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View to handle In-App Billing gracefully.
 */
public class ChoosePlanActivity extends BaseActivity
        implements View.OnClickListener, ActionReceiver.ActionListener {

    /**
     * Request code for the billing purchase flow; onActivityResult uses it to store the returned
     * purchase data and signature.
     */
    private static final int RC_REQUEST = 10001;
    /**
     * Request code for every register-activity launch here; when that screen returns
     * RESULT_CANCELED, this activity finishes as well.
     */
    private static final int REQUEST_CODE_SUCCESSFUL_VPN = 12121;

    /**
     * Derived from period and deviceCount by updatePlan, and read by the highlight updates and the
     * continue button; the two inputs alone are never read for the highlights.
     */
    private Plan plan;
    private Period period;
    private DeviceCount deviceCount;
    /**
     * Stays null until queryInventory succeeds, so the price refresh in both selection updates is
     * skipped until then.
     */
    private Inventory inventory;

    /**
     * One value for each pairing of period and device count, produced only by updatePlan.
     */
    enum Plan {
        MONTHLY_3_DEVICES,
        ANNUALLY_3_DEVICES,
        MONTHLY_5_DEVICES,
        ANNUALLY_5_DEVICES
    }

    /**
     * Billing period chosen with the month and annual tiles.
     */
    enum Period {
        MONTHLY,
        ANNUALLY
    }

    /**
     * Number of devices chosen with the two device tiles; it also picks which pair of prices
     * updatePrices shows.
     */
    enum DeviceCount {
        COUNT_3,
        COUNT_5
    }

    private RelativeLayout monthLayout, annualLayout, deviceCount3Layout, deviceCount5Layout;
    private TextView monthPriceText, yearPriceText;
    private ImageView backImage, loaderImage;
    private ImageView monthSelectedImage, yearSelectedImage;
    private ImageView deviceCount3Check, deviceCount5Check;
    private ColorButton continueButton;
    private TextView noCommitmentText, restorePurchasesText;
    private ActionReceiver purchaseReceiver;

    private IabHelper iabHelper;

    /**
     * Built-in SKU ids, used only until the Parse config fetch in startIabSetup replaces all
     * eight; the trial ones are what the continue button buys.
     */
    private String trialMonthly3Sku = "com.webroot.android.trial.monthly.3_3.99_";
    private String trialYearly3Sku = "com.webroot.android.trial.yearly.3_39.99_";
    private String trialMonthly5Sku = "com.webroot.android.trial.monthly.5_5.99_";
    private String trialYearly5Sku = "com.webroot.android.trial.yearly.5_59.99_";
    private String fullMonthly3Sku = "com.webroot.android.full.monthly.3_3.99_";
    private String fullYearly3Sku = "com.webroot.android.full.yearly.3_39.99_";
    private String fullMonthly5Sku = "com.webroot.android.full.monthly.5_5.99_";
    private String fullYearly5Sku = "com.webroot.android.full.yearly.5_59.99_";

    /**
     * SKU chosen by the last continue click; the cancel analytics in purchaseFinishedListener
     * reads it as well.
     */
    private String selectedSku;

    /**
     * Set in onCreate from the username; it is sent with each purchase and compared against it
     * again in verifyPurchase.
     */
    private String developerPayload;

    /**
     * Purchases reported by the latest inventory query; it stays null until a query has run, and
     * findPurchase and restorePurchases treat that the same as an empty list.
     */
    private List<Purchase> purchases;
    /**
     * SKUs of owned purchases, refilled by updatePrices only when the inventory has at least one
     * purchase, so an empty inventory leaves the old entries in place.
     */
    private List<String> ownedSkus = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views must be bound before listeners, the loader shown by
        // startIabSetup, and the default selection updates can touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_plan);

        // Flag 0 is Base64.DEFAULT, which breaks lines and ends with a newline; verifyPurchase
        // compares against this exact string, newline included.
        developerPayload = new String(Base64.encode(AppSettings.getUsername().getBytes(), 0));

        bindViews();
        setClickListeners();
        startIabSetup();
        setupFonts();

        //selections by default
        deviceCount = DeviceCount.COUNT_3;
        // Defaults must agree with each other, because the selection updates read only plan and
        // not period or deviceCount.
        period = Period.ANNUALLY;
        plan = Plan.ANNUALLY_3_DEVICES;
        updateDeviceCountSelection();
        updatePeriodSelection();

        // Adds the underline flag to the existing paint flags with a bitwise OR, so the flags
        // already set are kept.
        restorePurchasesText.setPaintFlags(restorePurchasesText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        backImage = (ImageView) findViewById(R.id.chooseBackImageView);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When DispatchActivity started this screen for a result, the first-launch flag is set
        // back to true before the usual back handling finishes it.
        if (getCallingActivity() != null && DispatchActivity.class.getName().equals(getCallingActivity().getClassName())) {
            AppSettings.setFirstLaunch(true);
        }

        super.onBackPressed();
    }

    /**
     * Highlights the three-device or five-device tile from plan, so updatePlan has to run first;
     * for example ANNUALLY_5_DEVICES takes the else branch and shows the five-device check.
     */
    private void updateDeviceCountSelection() {
        if (plan == Plan.MONTHLY_3_DEVICES || plan == Plan.ANNUALLY_3_DEVICES) {
            deviceCount3Check.setVisibility(View.VISIBLE);
            deviceCount5Check.setVisibility(View.INVISIBLE);
            deviceCount3Layout.setBackgroundResource(R.drawable.rounded_green_border);
            deviceCount5Layout.setBackgroundResource(R.drawable.rounded_gray_border);
        }
        else {
            deviceCount3Check.setVisibility(View.INVISIBLE);
            deviceCount5Check.setVisibility(View.VISIBLE);
            deviceCount3Layout.setBackgroundResource(R.drawable.rounded_gray_border);
            deviceCount5Layout.setBackgroundResource(R.drawable.rounded_green_border);
        }

        // Prices depend on the device count, so they are redrawn whenever an inventory is already
        // loaded.
        if (inventory != null) {
            updatePrices(inventory);
        }
    }

    /**
     * Same pattern as the device tiles: both monthly plans highlight the month tile, and any other
     * plan highlights the annual one.
     */
    private void updatePeriodSelection() {
        if (plan == Plan.MONTHLY_3_DEVICES || plan == Plan.MONTHLY_5_DEVICES) {
            monthSelectedImage.setVisibility(View.VISIBLE);
            yearSelectedImage.setVisibility(View.INVISIBLE);
            monthLayout.setBackgroundResource(R.drawable.rounded_green_border);
            annualLayout.setBackgroundResource(R.drawable.rounded_gray_border);
        }
        else {
            monthSelectedImage.setVisibility(View.INVISIBLE);
            yearSelectedImage.setVisibility(View.VISIBLE);
            monthLayout.setBackgroundResource(R.drawable.rounded_gray_border);
            annualLayout.setBackgroundResource(R.drawable.rounded_green_border);
        }

        if (inventory != null) {
            updatePrices(inventory);
        }
    }

    /**
     * All six views share onClick, which switches on the view id.
     */
    private void setClickListeners() {
        annualLayout.setOnClickListener(this);
        monthLayout.setOnClickListener(this);
        deviceCount3Layout.setOnClickListener(this);
        deviceCount5Layout.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        restorePurchasesText.setOnClickListener(this);
    }

    /**
     * Everything after this in onCreate depends on these fields; the back arrow is bound
     * separately in onCreate.
     */
    private void bindViews() {
        monthLayout = (RelativeLayout) findViewById(R.id.monthRelativeLayout);
        annualLayout = (RelativeLayout) findViewById(R.id.annualRelativeLayout);
        deviceCount3Layout = (RelativeLayout) findViewById(R.id.deviceCount3Container);
        deviceCount5Layout = (RelativeLayout) findViewById(R.id.deviceCount5Container);
        monthPriceText = (TextView) findViewById(R.id.priceMonthTextView);
        monthSelectedImage = (ImageView) findViewById(R.id.selectedMonthImageView);
        deviceCount3Check = (ImageView) findViewById(R.id.deviceCount3ImageView);
        deviceCount5Check = (ImageView) findViewById(R.id.deviceCount5ImageView);
        yearPriceText = (TextView) findViewById(R.id.priceYearTextView);
        yearSelectedImage = (ImageView) findViewById(R.id.selectedYearImageView);
        continueButton = (ColorButton) findViewById(R.id.continuePurchaseColorButton);
        restorePurchasesText = (TextView) findViewById(R.id.restorePurchasesTextView);
        loaderImage = (ImageView) findViewById(R.id.loaderImageView);
        noCommitmentText = (TextView) findViewById(R.id.noCommitmentTextView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each tile click sets one input, rebuilds plan, then redraws the highlight for the
            // row that changed.
            case R.id.annualRelativeLayout:
                period = Period.ANNUALLY;
                updatePlan();
                updatePeriodSelection();
                break;
            case R.id.continuePurchaseColorButton:
                // The loader stays visible until a billing callback, onActivityResult or the
                // register screen's result handling hides it; the existing-purchase branch below
                // never hides it here.
                setLoading(true);
                //start purchase flow
                switch (plan) {
                    case MONTHLY_3_DEVICES:
                        selectedSku = trialMonthly3Sku;
                        break;
                    case ANNUALLY_3_DEVICES:
                        selectedSku = trialYearly3Sku;
                        break;
                    case MONTHLY_5_DEVICES:
                        selectedSku = trialMonthly5Sku;
                        break;
                    case ANNUALLY_5_DEVICES:
                        selectedSku = trialYearly5Sku;
                        break;
                }

                // Upgrade launches log the chosen SKU under upgrade_package_selected, and all
                // others log confirm_plan with no parameters.
                if (getIntent().getBooleanExtra("isUpgrade", false)){
                    Bundle bundle = new Bundle();
                    bundle.putString("upgrade_package", selectedSku);
                    Analytics.logEvent(this, "upgrade_package_selected", bundle);
                } else {
                    Analytics.logEvent(this, "confirm_plan", null);
                }

                //check if already purchased
                Purchase purchase = findPurchase(selectedSku);

                // A purchase already owned for this exact SKU skips billing: the purchase date is
                // recorded and its token and SKU go to the register screen.
                if (purchase != null) {
                    Log.e("Iab_ChoosePlanActivity", "Existing purchase requested: " + purchase.getSku());
                    AppSettings.setPurchaseDate(new Date().getTime());
                    ActivityLauncher.startRegisterActivity(this, purchase.getToken(), purchase.getSku(), false, REQUEST_CODE_SUCCESSFUL_VPN);
                    break;
                }

                try {
                    // If the SKU is owned but not matched in purchases, the first owned purchase
                    // in the inventory is handed on; otherwise the store purchase flow starts,
                    // with its result reaching purchaseFinishedListener.
                    if (ownedSkus.contains(selectedSku)) {
                        showExistingSubscription(false);
                    } else {
                        try {
                            iabHelper.launchPurchaseFlow(this, selectedSku, RC_REQUEST, purchaseFinishedListener, developerPayload);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
                break;
            // Device tiles mirror the period tiles, but they redraw the device highlight, which
            // refreshes the prices too.
            case R.id.deviceCount3Container:
                deviceCount = DeviceCount.COUNT_3;
                updatePlan();
                updateDeviceCountSelection();
                break;
            case R.id.deviceCount5Container:
                deviceCount = DeviceCount.COUNT_5;
                updatePlan();
                updateDeviceCountSelection();
                break;
            case R.id.monthRelativeLayout:
                period = Period.MONTHLY;
                updatePlan();
                updatePeriodSelection();
                break;
            case R.id.restorePurchasesTextView:
                restorePurchases();
                break;
        }
    }

    /**
     * Linear scan that returns the first purchase whose SKU equals the argument, or null when
     * purchases is null, empty or has no match.
     */
    private Purchase findPurchase (String sku){
        if (purchases != null && purchases.size() > 0){
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(sku))
                    return purchase;
            }
        }

        return null;
    }

    /**
     * Maps the two inputs onto plan; the last branch catches COUNT_5 with ANNUALLY, so COUNT_3
     * with MONTHLY, for example, gives MONTHLY_3_DEVICES.
     */
    private void updatePlan() {
        if (deviceCount == DeviceCount.COUNT_3 && period == Period.MONTHLY) {
            plan = Plan.MONTHLY_3_DEVICES;
        }
        else if (deviceCount == DeviceCount.COUNT_3 && period == Period.ANNUALLY) {
            plan = Plan.ANNUALLY_3_DEVICES;
        }
        else if (deviceCount == DeviceCount.COUNT_5 && period == Period.MONTHLY) {
            plan = Plan.MONTHLY_5_DEVICES;
        }
        else {
            plan = Plan.ANNUALLY_5_DEVICES;
        }
    }

    /**
     * Restores only the first purchase in the list, recording a new purchase date before opening
     * the register screen; with none it hides the loader and shows a toast dialog.
     */
    private void restorePurchases() {
        setLoading(true);
        //first check if active
        //then proceed to login or create account screen
        if (purchases != null && purchases.size() > 0) {
            Purchase purchase = purchases.get(0);

            Log.e("Iab_ChoosePlanActivity", "Purchase restored: " + purchase.getSku());
            AppSettings.setPurchaseDate(new Date().getTime());
            ActivityLauncher.startRegisterActivity(this, purchase.getToken(), purchase.getSku(), false, REQUEST_CODE_SUCCESSFUL_VPN);
        }
        else { //if not, informs that he doesn't have one and should subscribe
            setLoading(false);
            ToastDialog.create(getString(R.string.you_dont_have_active_subscriptions), null)
                    .show(getFragmentManager(), "webrootToast");
        }
    }

    private void setupFonts() {
        // Re-parses the layout text as HTML so that markup in the string resource is rendered.
        restorePurchasesText.setText(Html.fromHtml(restorePurchasesText.getText().toString()));

        // Fonts are loaded before the bold font is applied to the activity; the price, note and
        // restore texts are then switched to the regular face.
        FontManager.loadFonts(this);
        FontManager.applyFont(this, FontManager.titilliumBold);
        //others
        monthPriceText.setTypeface(FontManager.titilliumRegular);
        yearPriceText.setTypeface(FontManager.titilliumRegular);
        noCommitmentText.setTypeface(FontManager.titilliumRegular);
        restorePurchasesText.setTypeface(FontManager.titilliumRegular);
    }

    /**
     * The loader shown here is hidden on each path through the setup callback below except the
     * Parse config failure.
     */
    private void startIabSetup() {
        setLoading(true);
        String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgdNlUedlAXR7xCqJqy5YzL55WAQkDpXYAiWtnRkS1PJwJMAnlbb1hbbjCRlxqH2yLXJROISzzTnNHuEmkSfRGj2cgXv36EAwm4RoJUMkwTgw5GXvhNFOY8tNvRoViQ6KfFOcHaE1kdcVaVYI6hgLh6g3Jby5oDvlWeIkXzzv0Q8FQkh3RySUeXnhqWkj5bJD4EhYO8qbqz8mxGYp9SunkjKoLBwm4lTbRpdcy73wgCgmNQmJsbSjURU5QDQlk84SqbjLYG2tL+brwUV+Or7/fJcsnPuksxNtmpE/LhiQ8kPBKfy27S8HVi2WaDzCDZSLuqXIH/dAjZa87XMubkP2iQIDAQAB";
        iabHelper = new IabHelper(this, base64PublicKey);

        iabHelper.enableDebugLogging(true);

        // On failure the response description is shown in a toast and nothing else runs, so the
        // receiver, inventory and prices are never set up.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("Iab_ChoosePlanActivity", "Problem setting up In-app Billing: " + result);

                    String message = "Problem setting up In-app Billing: \n" + IabHelper.getResponseDesc(result.getResponse());

                    setLoading(false);
                    Toast.makeText(ChoosePlanActivity.this, message, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // ParseConfig.get() fetches the config from the server; if the first key is
                    // absent, all eight built-in SKU ids stay in use.
                    ParseConfig config;
                    try {
                        config = ParseConfig.get();
                        // The key numbers do not follow field order: sub1 and sub2 are the monthly
                        // three- and five-device SKUs, and sub3 and sub4 are the yearly ones.
                        if (config.getString("wr_android_trial_sub1") != null) {
                            trialMonthly3Sku = config.getString("wr_android_trial_sub1");
                            trialYearly3Sku = config.getString("wr_android_trial_sub3");
                            trialMonthly5Sku = config.getString("wr_android_trial_sub2");
                            trialYearly5Sku = config.getString("wr_android_trial_sub4");

                            fullMonthly3Sku = config.getString("wr_android_full_sub1");
                            fullYearly3Sku = config.getString("wr_android_full_sub3");
                            fullMonthly5Sku = config.getString("wr_android_full_sub2");
                            fullYearly5Sku = config.getString("wr_android_full_sub4");
                        }
                    } catch (ParseException e) {
                        Toast.makeText(ChoosePlanActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        return;
                    }

                    // The receiver calls onAction for each PURCHASES_UPDATED broadcast, which
                    // starts an async inventory query.
                    purchaseReceiver = new ActionReceiver(ChoosePlanActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                    registerReceiver(purchaseReceiver, broadcastFilter);

                    // If setup is successful, query inventory
                    IabResult inventoryError = queryInventory();
                    // queryInventory returns null on success; only then does the skipChoosingPlan
                    // extra jump straight to any existing subscription.
                    if (inventoryError == null) {
                        Log.d("Iab_ChoosePlanActivity", "Setup successful");
                        setLoading(false);
                        if (getIntent().hasExtra("skipChoosingPlan")) {
                            showExistingSubscription(true);
                        }
                    } else {
                        setLoading(false);
                        Log.e("Iab_ChoosePlanActivity", "Failed to query inventory: " + inventoryError);
                        Toast.makeText(ChoosePlanActivity.this, "Failed to query inventory: " + inventoryError, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Runs a blocking inventory query, stores the inventory and purchases, and schedules the price
     * refresh on the UI thread; it returns null on success or the helper's result on IabException.
     */
    private IabResult queryInventory() {
        // All eight SKUs must be queried, because updatePrices reads either the trial or the full
        // set depending on isTrialExpired.
        List<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add(trialMonthly3Sku);
        additionalSkuList.add(trialYearly3Sku);
        additionalSkuList.add(trialMonthly5Sku);
        additionalSkuList.add(trialYearly5Sku);
        additionalSkuList.add(fullMonthly3Sku);
        additionalSkuList.add(fullYearly3Sku);
        additionalSkuList.add(fullMonthly5Sku);
        additionalSkuList.add(fullYearly5Sku);

        List<String> moreSkus = new ArrayList<>();

        try {
            // The eight SKUs go in the third argument and the empty list in the second; the
            // boolean asks for SKU details as well as purchases.
            inventory = iabHelper.queryInventory(true, moreSkus, additionalSkuList);

            purchases = inventory.getPurchases();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePrices(inventory);
                }
            });

            return null;
        } catch (IabException ex) {
            Log.d("Iab_ChoosePlanActivity", ex.getLocalizedMessage());
            return ex.getResult();
        }
    }

    /**
     * Both steps run only when the receiver was registered, meaning setup got past the config
     * fetch; the helper reference is cleared so the listeners' null checks stop any pending
     * callbacks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);

            if (iabHelper != null) {
                try {
                    iabHelper.dispose();
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }

            iabHelper = null;
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e("Iab_ChoosePlanActivity", "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                setLoading(false);
                return;
            }

            if (result.isFailure()) {
                Log.e("Iab_ChoosePlanActivity", "Error purchasing: " + result);
                String message = "Error: " + IabHelper.getResponseDesc(result.getResponse());
                Toast.makeText(ChoosePlanActivity.this, message, Toast.LENGTH_LONG).show();

                // Only response code -1005 on an upgrade launch logs upgrade_in_app_canceled with
                // the selected SKU; every failure gets the toast above.
                if (result.getResponse() == -1005 && getIntent().getBooleanExtra("isUpgrade", false)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("upgrade_package", selectedSku);
                    Analytics.logEvent(ChoosePlanActivity.this, "upgrade_in_app_canceled", bundle);
                }

                setLoading(false);
                return;
            }

            // The purchase must carry the same developer payload this activity sent, or it is
            // rejected here.
            if (!verifyPurchase(purchase)) {
                Log.e("Iab_ChoosePlanActivity", "Error purchasing. Authenticity verification failed.");

                Toast.makeText(ChoosePlanActivity.this, "Error purchasing. Authenticity verification failed.", Toast.LENGTH_LONG).show();

                setLoading(false);
                return;
            }

            Log.e("Iab_ChoosePlanActivity", "Purchase successful.");
            Log.e("Iab_ChoosePlanActivity", "Purchase is " + purchase.getSku());

            AppSettings.setPurchaseDate(new Date().getTime());

            ActivityLauncher.startRegisterActivity(ChoosePlanActivity.this, purchase.getToken(), purchase.getSku(), false, REQUEST_CODE_SUCCESSFUL_VPN);
        }
    };

    /**
     * True only when the returned payload equals the payload built in onCreate; the field is the
     * receiver of equals, so a null payload on the purchase gives false.
     */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        String developerPayload = payload;

        return this.developerPayload.equals(developerPayload);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("Iab_ChoosePlanActivity", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) {
                setLoading(false);
                return;
            }

            if (result.isFailure()) {
                Log.e("Iab_ChoosePlanActivity", "Failed to query inventory: " + result);
                setLoading(false);
                return;
            }

            Log.d("Iab_ChoosePlanActivity", "Query inventory was successful.");

            // This replaces the purchases list that findPurchase and restorePurchases read, but it
            // does not refresh ownedSkus or the prices.
            purchases = inventory.getPurchases();

            if (purchases.size() > 0) {
                consumePendingPurchases(purchases);
            } else {
                setLoading(false);
            }
        }
    };

    /**
     * Single switch for the loader, used by the click, setup and billing paths.
     */
    private void setLoading(boolean shouldLoad) {
        if (shouldLoad) {
            showLoader();
        } else {
            hideLoader();
        }
    }

    /**
     * Both loader helpers do nothing if the view is unbound, and they require the image's drawable
     * to be an AnimationDrawable.
     */
    private void showLoader() {
        if (loaderImage != null) {
            loaderImage.setVisibility(View.VISIBLE);

            ((AnimationDrawable) loaderImage.getDrawable()).start();
        }
    }

    private void hideLoader() {
        if (loaderImage != null) {
            ((AnimationDrawable) loaderImage.getDrawable()).stop();

            loaderImage.setVisibility(View.INVISIBLE);
        }
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e("Iab_ChoosePlanActivity", "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                setLoading(false);
                return;
            }

            if (result.isSuccess()) {
                Log.d("Iab_ChoosePlanActivity", "Consumption successful. Provisioning.");

                Toast.makeText(ChoosePlanActivity.this, "VPN will be available soon", Toast.LENGTH_LONG).show();

                //force sync account here;
                VpnManager.getInstance().syncAccountDetails();
                VpnManager.getInstance().refreshCurrentUser();

                Log.e("Iab_ChoosePlanActivity", "Sync account details");
            } else {
                Log.e("Iab_ChoosePlanActivity", "Error while consuming: " + result);
            }

            Log.e("Iab_ChoosePlanActivity", "End consumption flow");
            setLoading(false);
        }
    };

    @Override
    public void onAction() {
        Log.d("Iab_ChoosePlanActivity", "Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d("Iab_ChoosePlanActivity", "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Consumes each purchase only when no purchase data or signature was saved by onActivityResult
     * under the in_app preferences; when both are saved, nothing is consumed.
     */
    private void consumePendingPurchases(List<Purchase> p) {

        Toast.makeText(this, "There are non complete purchases, completing...", Toast.LENGTH_LONG).show();

        SharedPreferences prefs = getSharedPreferences("in_app", MODE_PRIVATE);
        String purchaseData = prefs.getString("data", null);
        String purchaseSignature = prefs.getString("signature", null);

        setLoading(true);

        if (purchaseData == null || purchaseSignature == null) {
            if (p != null) {
                // Each purchase starts its own consumeAsync call; one that fails with
                // IabAsyncInProgressException is only logged, and the loop goes on to the next.
                for (int i = 0; i < p.size(); i++) {
                    Purchase purchase = p.get(i);
                    try {
                        iabHelper.consumeAsync(purchase, consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                setLoading(false);
            }
        }
    }

    /**
     * Refreshes ownedSkus from the inventory, then fills both price labels from the trial or full
     * SKU details for the selected device count.
     */
    private void updatePrices(Inventory inventory) {
        if (!inventory.getPurchases().isEmpty()) {
            ownedSkus.clear();
            for (Purchase purchase : inventory.getPurchases()) {
                ownedSkus.add(purchase.getSku());
            }
        }

        Log.d("Iab_ChoosePlanActivity", "updatePrices");
        Log.d("Iab_ChoosePlanActivity", "" + inventory.getPurchases().size());

        SkuDetails monthly3;
        SkuDetails annual3;
        SkuDetails monthly5;
        SkuDetails annual5;

        // Full-price SKUs are shown once isTrialExpired is true, and trial SKUs otherwise,
        // including when no purchase date has been recorded.
        if (isTrialExpired()) {
            monthly3 = inventory.getSkuDetails(fullMonthly3Sku);
            annual3 = inventory.getSkuDetails(fullYearly3Sku);
            monthly5 = inventory.getSkuDetails(fullMonthly5Sku);
            annual5 = inventory.getSkuDetails(fullYearly5Sku);
        } else {
            monthly3 = inventory.getSkuDetails(trialMonthly3Sku);
            annual3 = inventory.getSkuDetails(trialYearly3Sku);
            monthly5 = inventory.getSkuDetails(trialMonthly5Sku);
            annual5 = inventory.getSkuDetails(trialYearly5Sku);
        }

        // Device count alone picks the pair; for example COUNT_5 puts the monthly5 and annual5
        // prices into the month and year texts.
        if (deviceCount == DeviceCount.COUNT_3) {
            monthPriceText.setText(getString(R.string.s_month_auto_renewal, monthly3.getPrice()));
            yearPriceText.setText(getString(R.string.s_year_auto_renewal, annual3.getPrice()));
        }
        else {
            monthPriceText.setText(getString(R.string.s_month_auto_renewal, monthly5.getPrice()));
            yearPriceText.setText(getString(R.string.s_year_auto_renewal, annual5.getPrice()));
        }
    }

    /**
     * Zero means no purchase date was stored, which counts as not expired; otherwise it compares
     * now with the stored time plus 10080000 milliseconds, so a stored 1,000,000 expires once the
     * clock passes 11,080,000.
     */
    public boolean isTrialExpired() {
        long realTime = AppSettings.getPurchaseDate();

        return realTime != 0 && (new Date().getTime() > realTime + 10080000L);
    }

    /**
     * Needs inventory to be loaded; it hands the first owned purchase to the register screen, and
     * does nothing when there are no purchases.
     */
    private void showExistingSubscription(boolean isFirstLoad) {
        if (inventory.getPurchases().size() > 0) {
            ActivityLauncher.startRegisterActivity(this, inventory.getPurchases().get(0).getToken(), inventory.getPurchases().get(0).getSku(), isFirstLoad, REQUEST_CODE_SUCCESSFUL_VPN);
            Toast.makeText(this, "You already have this subscription, proceed to login or create account", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity results to the helper for handling
        iabHelper.handleActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {

            // On RESULT_OK the purchase data and signature are saved to the in_app preferences
            // that consumePendingPurchases checks; any other result code ends the helper's async
            // operation so another can start.
            case RC_REQUEST:
                Log.d("Iab_ChoosePlanActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
                if (iabHelper == null) return;

                if (resultCode == RESULT_OK) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    SharedPreferences.Editor prefs = getSharedPreferences("in_app", MODE_PRIVATE).edit()
                            .putString("data", purchaseData)
                            .putString("signature", signature);

                    prefs.apply();

                    Log.i("Iab_ChoosePlanActivity", purchaseData);
                    Log.i("Iab_ChoosePlanActivity", signature);

                    setLoading(false);
                } else {
                    //result code is not result ok
                    Log.d("Iab_ChoosePlanActivity", "onActivityResult: resultCode = " + resultCode);
                    iabHelper.flagEndAsync();
                    setLoading(false);
                }

                return;

            // Closes this screen as well when the user backs out of the register screen.
            case REQUEST_CODE_SUCCESSFUL_VPN:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
        }
    }
}
