package com.bravetro.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one SKU as the billing service lists them. The price is the formatted string the
 * service gives, currency included.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
}
