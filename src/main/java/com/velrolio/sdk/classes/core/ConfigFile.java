/*
 * Builds the absolute path of android.conf in the app's cache directory.
 */
package com.velrolio.sdk.classes.core;

import android.content.Context;

public class ConfigFile {
    public static String getConfigPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/android.conf";
    }
}
