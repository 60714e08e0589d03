/*
 * Builds the installation request body from the caller's ids and push token. It adds the device's
 * default time zone id and the version name of the package named by appIdentifier.
 */
package com.velrolio.sdk.smb.response;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.TimeZone;

/**
 * Body of the installation request: this device (installationId is the Android id) and its push
 * token.
 */
public class Installation {

    private String installationId;
    private String deviceToken;
    /**
     * This value is fixed, so every instance reports android.
     */
    private String deviceType = "android";
    private String appIdentifier;
    private String appVersion;
    private String localeIdentifier;
    private String timeZone;

    public Installation(Context context, String installationId, String deviceToken, String appIdentifier, String localeIdentifier) {
        this.installationId = installationId;
        this.deviceToken = deviceToken;
        this.appIdentifier = appIdentifier;
        this.localeIdentifier = localeIdentifier;
        this.timeZone = TimeZone.getDefault().getID();
        // When no installed package has that name, appVersion is left null and construction still
        // succeeds.
        try {
            this.appVersion = context.getPackageManager().getPackageInfo(appIdentifier, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.appVersion = null;
        }
    }
}
