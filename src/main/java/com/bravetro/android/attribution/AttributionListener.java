/*
 * Base AppsFlyer conversion listener that ignores app-open attribution and only logs failures,
 * leaving the other interface callbacks to subclasses.
 */
package com.bravetro.android.attribution;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

public abstract class AttributionListener implements AppsFlyerConversionListener {
    private static final String logTag = "a";

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {

    }

    @Override
    public void onAttributionFailure(String error) {
        Log.d(logTag, "onAttributionFailure: " + error);
    }
}
