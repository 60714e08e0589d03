// Stand-in for the Google Play in-app billing service (API version 3) that the app normally binds
// to with the action "com.android.vending.billing.InAppBillingService.BIND". Play is not available
// here, so this is a plain in-process object: IabHelper takes it from getService() instead of
// binding, then makes the same calls it would make on the bound service.
//
// It answers UNPAID: it sells the subscriptions in its price table, nobody owns any, and a
// purchase flow ends with the user cancelling (see BuyActivity). Only a test's own call to
// setPaidForTest makes it report a purchase: that purchase JSON and signature are then listed as
// owned and returned by the purchase flow, exactly as given. No key exists here, so the app's own
// signature check decides whether such a purchase is accepted.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IInAppBillingService {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Prices of the subscriptions on sale, keyed by period and device count. A SKU is on sale when
     * it names one of these, as in "...monthly.3_..." or "...yearly.5".
     */
    private static final Map<String, String> PRICES = new HashMap<>();
    static {
        PRICES.put("monthly.3", "$3.99");
        PRICES.put("yearly.3", "$39.99");
        PRICES.put("monthly.5", "$5.99");
        PRICES.put("yearly.5", "$59.99");
    }
    private static final Pattern SKU_PLAN = Pattern.compile("(?:^|\\.)(monthly|yearly)\\.(\\d+)(?:_|$)");

    private static final IInAppBillingService service = new IInAppBillingService();

    // The purchase a test has set (all null while unpaid).
    private static String paidPurchaseJson;
    private static String paidSignature;
    private static String paidToken;

    public static IInAppBillingService getService() {
        return service;
    }

    /**
     * For tests only: makes the service report this purchase (a purchase JSON with productId and
     * purchaseToken, and its signature) as owned and as the answer of the purchase flow. Passing
     * null for purchaseJson makes it unpaid again.
     */
    public static synchronized void setPaidForTest(String purchaseJson, String signature) throws JSONException {
        if (purchaseJson == null) {
            paidPurchaseJson = paidSignature = paidToken = null;
            return;
        }
        paidToken = new JSONObject(purchaseJson).optString("purchaseToken");
        paidPurchaseJson = purchaseJson;
        paidSignature = signature;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        if (apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type))) return RESULT_OK;
        return RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * Lists the details of the asked SKUs that are on sale as subscriptions; others are left out.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = priceOf(sku);
            if (price != null && "subs".equals(type)) {
                Map<String, Object> d = new HashMap<>();
                d.put("productId", sku);
                d.put("type", type);
                d.put("price", price);
                details.add(new JSONObject(d).toString());
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        Bundle b = new Bundle();
        if (priceOf(sku) == null || !"subs".equals(type)) {
            b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return b;
        }
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putParcelable("BUY_INTENT", new Intent().setClassName(packageName, BuyActivity.class.getName()));
        return b;
    }

    /**
     * Lists the owned subscriptions: none, unless a test has set a purchase.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (paidPurchaseJson != null && "subs".equals(type)) {
            data.add(paidPurchaseJson);
            signatures.add(paidSignature);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    /**
     * Consuming an owned purchase (by its token) makes it no longer owned.
     */
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        if (paidPurchaseJson == null || !paidToken.equals(purchaseToken)) {
            return RESULT_ITEM_NOT_OWNED;
        }
        paidPurchaseJson = paidSignature = paidToken = null;
        return RESULT_OK;
    }

    /** The answer of the purchase screen: the test's purchase if one is set, else none. */
    static synchronized String[] paidPurchase() {
        return paidPurchaseJson == null ? null : new String[] {paidPurchaseJson, paidSignature};
    }

    private static String priceOf(String sku) {
        Matcher m = SKU_PLAN.matcher(sku);
        return m.find() ? PRICES.get(m.group(1) + "." + m.group(2)) : null;
    }
}
