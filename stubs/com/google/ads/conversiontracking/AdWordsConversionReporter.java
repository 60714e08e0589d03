// Stand-in for the AdWords conversion-tracking SDK (com.google.ads.conversiontracking): only the
// call the app makes. Nothing is sent; each report is written to the log. A report that is not
// repeatable is logged once per installation, remembered in SharedPreferences.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        if (!isRepeatable) {
            SharedPreferences preferences = context.getSharedPreferences("com.google.ads.conversiontracking", Context.MODE_PRIVATE);
            String key = conversionId + "/" + label;
            if (preferences.getBoolean(key, false)) {
                return;
            }
            preferences.edit().putBoolean(key, true).apply();
        }
        Log.i("AdWordsConversion", "conversion " + conversionId + "/" + label + " value " + value);
    }
}
