/*
 * Writes VPN state changes and errors to the Android log under the tag VpnStatus, with each string
 * resource id printed in hexadecimal.
 */
package com.velrolio.sdk;

import android.util.Log;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    public static void updateState(String state, String message, int resId, ConnectionStatus level) {
        Log.i("VpnStatus", "state " + state + " (" + level + ") " + message + ", resource 0x" + Integer.toHexString(resId));
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error, resource 0x" + Integer.toHexString(resId));
    }
}
