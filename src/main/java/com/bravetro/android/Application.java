package com.bravetro.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velrolio.sdk.UserSession;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.web.LinkHelper;
import com.bravetro.android.service.DisconnectOnExitService;
import com.bravetro.android.utils.FontManager;

import java.io.File;

/**
 * Process-wide state: the shared preferences, the application context and the flags the screens
 * and receivers share. onCreate sets them up before any activity, service or receiver runs.
 */
public class Application extends android.app.Application {

    /**
     * Parse server used when the "vpn.stub.url" system property is not set.
     */
    private static final String PARSE_SERVER = "https://parse.vpnprovider.example/parse/";
    private static final String PARSE_APP_ID = "PARSE_APP_ID";

    public static SharedPreferences preferences;
    public static Context appContext;
    public static boolean subscribed = false;
    public static File logDirectory;

    private static String lastKnownOriginalIp;
    private static VerificationDialogReason verificationDialogOnLogin = VerificationDialogReason.NONE;

    /**
     * Why the login screen shows the verification dialog once it opens. NONE shows nothing.
     */
    public enum VerificationDialogReason {
        NONE,
        CHECK_EMAIL
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        logDirectory = new File(getFilesDir(), "logs");
        logDirectory.mkdirs();

        FontManager.loadFonts(this);

        VpnManager.setAppContext(appContext);
        // The stub server, when named, also answers the Parse endpoints under /parse/.
        String stubUrl = System.getProperty("vpn.stub.url");
        String parseServer = stubUrl != null ? stubUrl + "/parse/" : PARSE_SERVER;
        VpnManager.getInstance().initParse(appContext, parseServer, PARSE_APP_ID);

        startService(new Intent(this, DisconnectOnExitService.class));
    }

    public static String getLastKnownOriginalIp() {
        return lastKnownOriginalIp;
    }

    public static void setLastKnownOriginalIp(String ip) {
        lastKnownOriginalIp = ip;
    }

    public static VerificationDialogReason getVerificationDialogOnLogin() {
        return verificationDialogOnLogin;
    }

    public static void setVerificationDialogOnLogin(VerificationDialogReason reason) {
        verificationDialogOnLogin = reason;
    }

    /**
     * Called from onSaveInstanceState. Keeps the typed credentials and the web domain, which live
     * only in static fields, so they come back when the activity is recreated in a new process.
     */
    public static void saveSessionState(Bundle outState) {
        UserSession.saveCredentials(outState);
        LinkHelper.saveDomain(outState);
    }

    /**
     * Called with the saved state when the activity is recreated. Restoring the domain also
     * releases LinkHelper.getDomain callers.
     */
    public static void restoreSessionState(Bundle savedState) {
        UserSession.loadCredentials(savedState);
        LinkHelper.restoreDomain(savedState);
    }
}
