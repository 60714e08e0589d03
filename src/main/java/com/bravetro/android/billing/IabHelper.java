/*
 * Setup must come first: startSetup records whether subscriptions are supported, and every later
 * call checks mSetupDone before touching the service. A purchase starts in launchPurchaseFlow,
 * which keeps the request code, listener and item type in fields, and ends when the activity
 * passes its result to handleActivityResult. Inventory queries page through getPurchases with a
 * continuation token and may add SKU details. The async variants run the blocking work on a new
 * thread and post the listener call to the main looper. The busy flag under mAsyncInProgressLock
 * is the state these operations share.
 */
package com.bravetro.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-app billing service (API version 3): setup, inventory queries, the purchase
 * flow and consumption.
 *
 * Every purchase the service reports, whether listed as owned or returned by the purchase flow,
 * is checked against the app's base64 public key (SHA1withRSA over the purchase JSON). A purchase
 * that fails the check never reaches an Inventory or a successful purchase result.
 *
 * Only one async operation (purchase flow, async query, consumption) may run at a time; starting
 * another throws IabAsyncInProgressException until flagEndAsync has run.
 */
public class IabHelper {

    // Billing service response codes.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // The helper's own codes, all negative so they never collide with the service's.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Returned to the purchase listener when setup found the service does not support
     * subscriptions.
     */
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item types passed to the service; setup and inventory queries use both, the purchase flow
     * only ITEM_TYPE_SUBS.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's bundles and of the purchase flow's result intent.
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present in a getPurchases bundle when more owned items remain; queryPurchases passes it back
     * to fetch the next page.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Passed on every service call and checked for both item types in startSetup.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    Context mContext;
    /**
     * The key verifySignature checks every purchase against.
     */
    String mSignatureBase64;
    /**
     * Set when the setup runnable runs and cleared by dispose.
     */
    IInAppBillingService mService;

    boolean mDebugLog = false;
    /**
     * True only after the in-app support check returned OK without a RemoteException.
     */
    boolean mSetupDone = false;
    /**
     * Decides whether launchPurchaseFlow goes ahead and whether queryInventory asks for
     * subscriptions at all.
     */
    boolean mSubscriptionsSupported = false;

    /**
     * Guards both mAsyncInProgress and mAsyncOperation; the operation name appears only in log and
     * exception messages.
     */
    final Object mAsyncInProgressLock = new Object();
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    // The purchase flow in progress: its request code, the type bought and who is told the result.
    int mRequestCode;
    /**
     * Only written by launchPurchaseFlow, always with ITEM_TYPE_SUBS; handleActivityResult uses it
     * to type the Purchase it builds.
     */
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the helper holds no reference to the caller's
        // activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Reaches the billing service and checks that it supports API version 3. The listener is told
     * on the main thread, after this call has returned, as a service connection would report.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A failed setup leaves mSetupDone false, so startSetup may be called again after a
        // failure but not after a success.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        // Posting runs the work on a later turn of the main loop even when called from the main
        // thread, so the listener never runs inside startSetup.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mService = IInAppBillingService.getService();
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    // Returning here leaves mSetupDone false and hands the listener the service's
                    // own code.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }

                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    // A failed subscription check does not fail setup; it only leaves
                    // subscriptions marked unsupported.
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "available.");
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }

                // Set before the listener runs so the listener can call other methods at once.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Releases the service. Throws while an async operation is in progress.
     */
    public void dispose() throws IabAsyncInProgressException {
        // The lock is released before the fields are cleared; only the busy check needs it.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        // After this every method that calls checkSetupDone throws until startSetup succeeds
        // again.
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts buying sku as a subscription (the SKUs this helper sells are the subscriptions that
     * queryInventory lists). The result arrives through handleActivityResult, which the activity
     * must call from its onActivityResult. Throws IllegalStateException when setup has not
     * succeeded.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Checking setup before flagging the operation means an unset-up helper throws without
        // leaving the busy flag set.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        if (!mSubscriptionsSupported) {
            // Each early exit clears the busy flag before telling the listener, so the listener
            // may start another operation.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData goes to the service unchanged as the last argument.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            // The fields are set before the purchase screen starts, so handleActivityResult finds
            // them; the busy flag stays set until that result comes back.
            Intent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_SUBS;
            act.startActivityForResult(buyIntent, requestCode);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the purchase flow's activity result. Returns false when requestCode is not the one
     * the purchase flow was started with; otherwise tells the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Tested before the setup check, so an activity can pass every result here and handle
        // itself those this returns false for.
        if (requestCode != mRequestCode) return false;

        checkSetupDone("handleActivityResult");

        // The purchase flow is over whatever the result says.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancel is checked first; any other non-OK result code, or a missing intent, reads as an
        // unknown response.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            logError("Purchase failed. Result code: " + resultCode);
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // Even with RESULT_OK the intent carries its own code; a missing one reads as
            // IABHELPER_BAD_RESPONSE and is reported as a purchase problem.
            int responseCode = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (!verifySignature(mSignatureBase64, purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED.");
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // purchase stays null on every path except this successful parse.
                    purchase = new Purchase(mPurchasingItemType, purchaseData);
                    logDebug("Purchase signature successfully verified.");
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    logError("Failed to parse purchase data.");
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }

        // Runs on whichever thread delivered the activity result.
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Lists the owned purchases of both types (only those whose signature verifies) and, when
     * querySkuDetails is set, the details of the owned SKUs plus the given ones. Blocks on the
     * service, so callers off the main thread use queryInventoryAsync.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        // Steps run in order: owned in-app items, their details, owned subscriptions, their
        // details; the first non-OK code stops the query with an IabException carrying that code.
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            // queryPurchases adds the verified items but returns IABHELPER_VERIFICATION_FAILED if
            // any item failed, so one bad signature makes the whole query throw.
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }

            if (querySkuDetails) {
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }

            // Without subscription support, moreSubsSkus is ignored and the inventory holds in-app
            // items only.
            if (mSubscriptionsSupported) {
                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
                }

                if (querySkuDetails) {
                    r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }

            return inv;
        } catch (RemoteException e) {
            // Service and parsing errors become IabExceptions with the helper's negative codes, so
            // callers catch one exception type.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Lists the owned purchases (no SKU details) on a background thread and tells the listener on
     * the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        // The handler is bound to the main looper, so the listener runs on the main thread
        // whichever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result; inv then stays
                // null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(false, null, null);
                } catch (IabException ex) {
                    result = ex.getResult();
                }

                // Cleared on the worker thread before posting, so the listener can start the next
                // operation straight away.
                flagEndAsync();

                final IabResult result_f = result;
                final Inventory inv_f = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes the purchase on a background thread and tells the listener on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
                    // The service identifies the purchase by its token; the SKU appears only in
                    // the messages.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
                }

                // Cleared before posting, as in queryInventoryAsync.
                flagEndAsync();

                final IabResult result_f = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns "code:description" for a service or helper response code.
     */
    public static String getResponseDesc(int code) {
        // Service codes 0 to 8 and the helper's own codes have names; anything else, for example
        // 42, gives "42:Unknown".
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009:Subscriptions not available";
            default: return code + ":Unknown";
        }
    }

    /**
     * Ends the async operation in progress, if any, so that another can start.
     */
    public void flagEndAsync() {
        // With nothing in progress this only clears fields that are already clear.
        synchronized (mAsyncInProgressLock) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            // For example, a consumeAsync while a purchase flow is open throws here, naming both
            // operations.
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        logDebug("Querying owned items, item type: " + itemType);
        boolean verificationFailed = false;
        String continueToken = null;

        // The first pass uses a null token; the loop continues while the service returns a
        // non-empty one.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are parallel: the signature at index i belongs to the purchase data at
            // index i.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (verifySignature(mSignatureBase64, purchaseData, signature)) {
                    inv.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    // The item stays out of the inventory, and the whole query reports failure.
                    logError("Purchase signature verification FAILED. Not adding item.");
                    verificationFailed = true;
                }
            }

            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned SKUs of this type come first, then moreSkus without duplicates; owned [a] with
        // moreSkus [a, b] queries [a, b].
        ArrayList<String> skuList = new ArrayList<>(inv.getSkusOfType(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }

        // An empty list makes no service call and counts as success.
        if (skuList.isEmpty()) {
            logDebug("No SKUs of type " + itemType + " to query.");
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCodeFromBundle(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("getSkuDetails() failed: " + getResponseDesc(response));
            return response;
        }

        // A JSON entry that fails to parse throws out to queryInventory, which reports
        // IABHELPER_BAD_RESPONSE.
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Reads RESPONSE_CODE; a missing or non-numeric code reads as a bad response. */
    static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle or a missing key both give null and so IABHELPER_BAD_RESPONSE; any Number
        // type is accepted, so an Integer 0 reads as OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the given
     * X.509 base64 public key.
     */
    static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        // Empty or null input is rejected before any key decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed bytes are the UTF-8 of the JSON string exactly as received, so it must be
            // checked before any reformatting.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: the signature is not base64.
            Log.e(TAG, "Signature verification error: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Unlike logDebug, errors are logged whatever mDebugLog says.
     */
    void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }

    /**
     * Thrown by flagStartAsync and dispose; it is checked, so every caller of an async operation
     * must handle it.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Called once per startSetup, on the main thread.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is null unless the result is success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inv is null whenever the result reports a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
