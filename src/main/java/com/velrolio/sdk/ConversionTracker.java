/*
 * Sends AdWords conversion reports through the conversion-tracking library, always passing the
 * application context and a value of "0.00".
 */
package com.velrolio.sdk;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class ConversionTracker
{
    public static void reportConversion(Context context)
    {
        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(),
                "YOUR_CONVERSION_ID",
                "YOUR_CONVERSION_LABEL",
                "0.00", false);
    }

    /**
     * Differs from reportConversion only in its label and in passing true as the final, repeatable
     * flag.
     */
    public static void reportRemarketingConversion(Context context)
    {
        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(),
                "YOUR_CONVERSION_ID",
                "YOUR_REPEATABLE_CONVERSION_LABEL",
                "0.00", true);
    }
}
