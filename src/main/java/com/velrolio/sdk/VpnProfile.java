package com.velrolio.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.webroot.mobile.android.securewifi.R;

import java.util.UUID;

/**
 * One VPN location. The fields are written by SaferApiClient.importLocation and stored as JSON by
 * VpnProfileManager. Two profiles are equal when they have the same UUID (the location's id).
 */
public class VpnProfile {

    private String mUuid;

    public String mName;
    // Host of the config's "remote" line
    public String mServerName;
    public String mUsername;
    public String mPassword;
    public String mPrimaryDns;
    public String mAlternateDns;
    public boolean mUseAlternateDns;
    public String mIkev2ServerName;
    public String mFlagImageUrl;
    public String mMapImageUrl;
    // Position on the map image as fractions of its width and height; null when unknown.
    public Float mMapImagePx;
    public Float mMapImagePy;
    public boolean isAutomatic;
    public boolean isNearest;
    public boolean isFavorite;
    public boolean isPrivate;
    public boolean isPublic;
    public boolean isMostRecommended;

    public VpnProfile() {
        mUuid = UUID.randomUUID().toString();
    }

    public String getName() {
        return mName;
    }

    public String getUUID() {
        return mUuid;
    }

    public void setUUID(String uuid) {
        mUuid = uuid;
    }

    /**
     * Returns R.string.no_error_found when the profile can be connected, otherwise the id of the
     * string telling what is missing.
     */
    public int checkProfile(Context context) {
        if (TextUtils.isEmpty(mServerName) && TextUtils.isEmpty(mPrimaryDns)) {
            return R.string.remote_no_server_selected;
        }
        if (TextUtils.isEmpty(mUsername)) {
            return R.string.check_your_credentials;
        }
        return R.string.no_error_found;
    }

    /**
     * True when the string holds the data itself (inline text spans several lines) rather than
     * the path of a file.
     */
    public static boolean isEmbedded(String data) {
        return data != null && data.indexOf('\n') >= 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VpnProfile)) {
            return false;
        }
        return TextUtils.equals(mUuid, ((VpnProfile) obj).mUuid);
    }

    @Override
    public int hashCode() {
        return mUuid == null ? 0 : mUuid.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
