/*
 * Runs the session, config and location flows against SaferApiClient, each request completing
 * asynchronously through a Retrofit Callback. activateSession checks the stored session token.
 * fetchVpnLocations loads locations, first fetching and storing the config when none is stored,
 * then imports them and finishes sign-in by scheduling the expiry alarm and opening the EULA or
 * main screen. Results go into shared state in AppSettings, Application.preferences,
 * Application.subscribed and VpnManager, while errors are routed to ApiErrorUtils, DialogUtils or
 * toasts. The header helpers read the expired, trial and last-deploy headers from responses.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.smb.SaferApiClient;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.receivers.ExpiredReceiver;
import com.bravetro.android.user.UserSession;
import com.webroot.mobile.android.securewifi.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Queue;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiUtils {

    /**
     * Does nothing without a stored session token, and any VPN connection is stopped before the
     * check. callback runs only on success. A rejected token goes to handleSessionError, whose
     * dialog button opens login for a result, and a network failure shows a no-connection dialog
     * that does the same.
     */
    public static void activateSession(final Activity activity, final ResponseCallback callback) {
        String sessionToken = AppSettings.getSessionToken();
        if (sessionToken == null) {
            return;
        }
        VpnUtils.stopNullVpn(activity);
        VpnUtils.disconnectVpn(activity);
        SaferApiClient.getInstance().checkLogin(sessionToken, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Application.preferences.edit().putBoolean("trial", ApiUtils.isAccountTrial(
                            response.headers())).apply();
                    // The VPN credentials come from the stored access and secret keys and are set
                    // before the user is marked subscribed and callback runs.
                    VpnManager.getInstance().setUsername(AppSettings.getAccessKey());
                    VpnManager.getInstance().setPassword(AppSettings.getSecretKey());
                    Application.subscribed = true;
                    UserSession.getInstance(activity).updateUser(activity, AppSettings.getUsername());
                    AppSettings.setFreeTrialUsed();
                    callback.onResponse(response);
                } else {
                    ApiErrorUtils.handleSessionError(activity, response, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityLauncher.startLoginActivityForResult(activity);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("ApiUtils", "onFailure");
                Log.d("ApiUtils", String.valueOf(t.getMessage()));

                DialogUtils.showDialog(activity, R.string.no_internet_connection,
                        R.string.please_check_your_connection, R.string.ok, new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityLauncher.startLoginActivityForResult(activity);
                                    }
                                });
            }
        });
    }

    /**
     * Re-initialises ApiClient only when the body and its consumer base URI are both present;
     * otherwise the current base URI is kept. getData() and getConfig() are assumed non-null.
     */
    public static void applyConfigBaseUri(Response<ConfigResponse> response) {
        ConfigResponse configResponse = response.body();
        if (configResponse != null) {
            String consumerUrl = configResponse.getData().getConfig()
                    .getWr_consumer_api_base_uri();
            if(consumerUrl != null) {
                ApiClient.Companion.initialize(consumerUrl);
            }
        }
    }

    /**
     * The config is stored in AppSettings before callback runs, so the callback can read it
     * through AppSettings.getConfig(). callback may be null. On an error status or network failure
     * it is not called, and the user only sees a toast.
     */
    public static void fetchConfig(final Context context, final ResponseCallback callback) {
        SaferApiClient.getInstance().fetchConfig(new Callback<ConfigResponse>() {
            @Override
            public void onResponse(Call<ConfigResponse> call, Response<ConfigResponse> response) {
                if (response.isSuccessful()) {
                    AppSettings.setConfig(response.body().getData().getConfig());
                    if(callback!= null){
                        callback.onResponse(response);
                    }
                } else {
                    String text = context.getString(R.string.error_getting_config);
                    MiscUtils.showCenteredToast(context, text);
                    Log.e("ApiUtils", text);
                    try {
                        Log.e("ApiUtils", response.errorBody().string());
                    } catch (IOException e) {
                        Log.e("ApiUtils", e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                String text = context.getString(R.string.please_check_internet_connection);
                MiscUtils.showCenteredToast(context, text);
                Log.e("ApiUtils", text);
                Log.e("ApiUtils", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Needs a stored config, since the alarm interval is read from it. The EULA screen opens only
     * if showEula is set and the session prefs lack eula_shown; otherwise the main screen opens.
     */
    private static void finishSignIn(Context context, boolean showEula) {
        ExpiredReceiver.scheduleAlarm(context, AppSettings.getConfig().getAccountRefreshInterval());
        if (showEula && !UserSession.getInstance(context).getPrefs().getBoolean("eula_shown", false)) {
            ActivityLauncher.startEulaActivity(context);
        } else {
            ActivityLauncher.startMainActivityForResult(context, true, false, false);
        }
    }

    public static void fetchVpnLocations(final Context context, final boolean showEula, final DoneListener listener) {
        // The four filters travel as one comma-joined string, so the queue holds a single element
        // and its ordering plays no part.
        Queue<String> options = new PriorityQueue<>();
        options.add("public,recommended,nearest,favorite");
        SaferApiClient.getInstance().fetchVpnLocations(AppSettings.getSessionToken(), options, new
                Callback<VpnLocationsResponse>() {
                    @Override
                    public void onResponse(Call<VpnLocationsResponse> call, Response<VpnLocationsResponse> response) {
                        if (response.isSuccessful()) {
                            final VpnLocationsResponse.Data.VpnLocations vpnLocations = response.body().getData().getVpnLocations();
                            // The last-deploy header is stored exactly as received, before the
                            // locations are imported.
                            final String lastDeployAt = response.headers().get("X-SVPNAPI-Last-Deploy-At");
                            AppSettings.setLastPrivateDeploy(lastDeployAt);
                            // commit() writes the flag synchronously, unlike the apply() calls
                            // elsewhere in this class.
                            Application.preferences.edit().putBoolean("vpn_conf_ikev2servername_updated", true).commit();
                            // Without a stored config, it is fetched first because importLocations
                            // and finishSignIn both read it. If that fetch fails, neither runs and
                            // sign-in stops at the toast.
                            if (AppSettings.getConfig() == null) {
                                ApiUtils.fetchConfig(context, new ResponseCallback<ConfigResponse>() {
                                    @Override
                                    public void onResponse(Response<ConfigResponse> response) {
                                        applyConfigBaseUri(response);
                                        SaferApiClient.getInstance().importLocations(context,
                                                vpnLocations, AppSettings.getConfig());
                                        finishSignIn(context, showEula);
                                    }
                                });
                            } else {
                                SaferApiClient.getInstance().importLocations(context, vpnLocations, AppSettings.getConfig());
                                finishSignIn(context, showEula);
                            }
                        } else {

                            // listener is only told on the error and failure paths; on success the
                            // flow ends in finishSignIn. For an expired account, onDone runs here
                            // and again when the dialog is dismissed, so it can run twice.
                            if (listener != null) {
                                listener.onDone();
                            }

                            // An expired account gets its own dialog, which needs context to be an
                            // Activity, and skips handleLocationsError.
                            if (ApiUtils.isAccountExpired(response.headers())) {
                                DialogUtils.showDialog((Activity) context, R.string.login, R.string.your_account_is_expired_contact,
                                        R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (listener != null) {
                                                    listener.onDone();
                                                }

                                            }
                                        });
                                return;
                            }
                            ApiErrorUtils.handleLocationsError(context, response, null);
                            try {
                                Log.e("ApiUtils", response.errorBody().string());
                            } catch (IOException e) {
                                Log.e("ApiUtils", e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<VpnLocationsResponse> call, Throwable t) {
                        if (listener != null) {
                            listener.onDone();
                        }
                        String text = context.getString(R.string.please_check_internet_connection);
                        MiscUtils.showCenteredToast(context, text);
                        Log.e("ApiUtils", text);
                        Log.e("ApiUtils", String.valueOf(t.getMessage()));
                    }
                });
    }

    public interface DoneListener {
        void onDone();
    }

    /**
     * Returns false for a missing header, "none" or a value that does not parse. The pattern treats
     * 'Z' as a literal, so the time is read in the device's default time zone.
     */
    public static boolean isDeployNewer(Headers headers) {
        String lastDeployAt = headers.get("X-SVPNAPI-Last-Deploy-At");
        if (lastDeployAt == null || "none".equals(lastDeployAt)) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        Date newDate = null;
        try {
            newDate = sdf.parse(lastDeployAt);
        } catch (ParseException e) {
            Log.e("ApiUtils", "Error parsing last deploy date");
        }
        if (newDate == null) {
            return false;
        }
        // A missing stored date counts as older. Otherwise only a strictly later header is newer:
        // stored 10:00:00.000 with header 10:00:05.000 gives true, and equal times give false.
        Date oldDate = AppSettings.getLastPrivateDeploy();
        return oldDate == null || oldDate.getTime() < newDate.getTime();
    }

    /**
     * The callback receives the private-location response directly; nothing is stored here.
     */
    public static void loadLocations(Callback<VpnLocationsResponse> callback) {
        SaferApiClient.getInstance().fetchPrivateLocations(AppSettings.getSessionToken(),
                callback);
    }

    /**
     * The match is exact and case-sensitive, here and in isAccountTrial: only "True" counts, so
     * "true" or an absent header gives false.
     */
    public static boolean isAccountExpired(Headers headers) {
        return "True".equals(headers.get("X-SVPNAPI-Account-Expired"));
    }

    public static boolean isAccountTrial(Headers headers) {
        return "True".equals(headers.get("X-SVPNAPI-Account-Trial"));
    }

    /**
     * Does nothing without a session token. The token is cleared locally right after the request
     * is queued, without waiting for the reply. noError hides the dialog on an error status, and a
     * network failure is only logged.
     */
    public static void logout(Context context, boolean noError) {
        String sessionToken = AppSettings.getSessionToken();
        if (sessionToken == null) {
            return;
        }
        SaferApiClient.getInstance().logout(sessionToken, AppSettings.getSmdInstallationId(), new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    Log.d("ApiUtils", "Logout successful.");
                } else if (!noError) {
                    ApiErrorUtils.handleInstallationError(context, response);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("ApiUtils", "Logout error " + t.getMessage());
            }
        });
        AppSettings.setSessionToken(null, true);

    }
}
