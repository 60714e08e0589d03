package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class VersionChecker {

    /**
     * Preference holding the major version stored when the tutorial was last completed.
     */
    public static final String MAJOR_VERSION_KEY = "MAJOR_VERSION";

    /**
     * The first number of the app's versionName, e.g. 1 for "1.0.3". Null when the version name is
     * missing or does not start with a number.
     */
    public static Integer getMajorVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null) {
                return null;
            }
            return Integer.valueOf(versionName.split("\\.")[0].trim());
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * True when the running major version is newer than the one stored in the given preferences.
     * With either unknown it returns false.
     */
    public static boolean isMajorVersionUpgraded(Activity activity, SharedPreferences preferences) {
        Integer current = getMajorVersion(activity);
        if (current == null || !preferences.contains(MAJOR_VERSION_KEY)) {
            return false;
        }
        return current > preferences.getInt(MAJOR_VERSION_KEY, 0);
    }
}
