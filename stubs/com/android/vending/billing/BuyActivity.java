// Stand-in for the Google Play purchase screen that the billing service's buy intent opens (see
// IInAppBillingService). It shows nothing and finishes at once with the screen's answer: the user
// cancelled (RESULT_CANCELED, RESPONSE_CODE 1), unless a test has set a purchase with
// IInAppBillingService.setPaidForTest, which is then returned as bought (RESULT_OK, RESPONSE_CODE 0,
// INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = new Intent();
        String[] purchase = IInAppBillingService.paidPurchase();
        if (purchase == null) {
            data.putExtra("RESPONSE_CODE", IInAppBillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, data);
        } else {
            data.putExtra("RESPONSE_CODE", IInAppBillingService.RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
            data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
