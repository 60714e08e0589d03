/*
 * Sends a named event with its optional bundle to Firebase Analytics for the given context, and
 * skips null or empty event names.
 */
package com.bravetro.android.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    public static void logEvent(Context context, String event, Bundle bundle) {
        if (event == null || event.isEmpty()) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }
}
