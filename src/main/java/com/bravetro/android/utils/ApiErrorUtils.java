/*
 * Turns failed API responses into what the user sees. Each handler reads the error body through
 * parseError, picks a message by HTTP status (and for some statuses by the body's numeric code),
 * then shows a dialog through ErrorDialogs or DialogUtils. Some 401 and 403 branches also change
 * shared state in AppSettings, Application and UserSession, such as clearing stored tokens or
 * marking the user subscribed. Those branches may open the login or main screen instead of a
 * dialog. A body that is not the expected JSON leaves status and code at 0, which matches no
 * specific case.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.velrolio.sdk.smb.response.AuthResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.user.UserSession;
import com.webroot.mobile.android.securewifi.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ApiErrorUtils {

    /**
     * Returns the message shown, or null when a 403 whose body has code 12 and status 403 sends
     * the user to the main screen without a dialog. The reset branch casts context to Activity, so
     * callers that can reach body code 4 must pass an Activity.
     */
    public static String handleAuthError(final Context context, Response<AuthResponse> response) {
        ApiError error = parseError(response.errorBody());
        int status;
        String dialogTitle = context.getString(R.string.please_reenter_your_details);
        String text = context.getString(R.string.unknown_error);
        boolean offerPasswordReset = false;
        switch (response.code()) {
            case 401:
                text = context.getString(R.string.incorrect_password_or_email_please_make_sure);
                // The expired header picks the 401 path. If it is absent or "False", the stored
                // JWT and session token are dropped; if it is "True", the user is marked
                // subscribed and refreshed. Both swap in the mismatch text, while any other header
                // value keeps the incorrect-password text.
                String expired = response.headers().get("X-SVPNAPI-Account-Expired");
                if (expired == null || "False".equals(expired)) {
                    AppSettings.setJwt(null, true);
                    AppSettings.setSessionToken(null, true);
                    text = context.getString(R.string.sorry_your_email_password_doesnt_match);
                } else if ("True".equals(expired)) {
                    Application.subscribed = true;
                    UserSession.getInstance(context).updateUser(context, AppSettings.getUsername());
                    text = context.getString(R.string.sorry_your_email_password_doesnt_match);
                }
                break;
            case 403:
                // status and code come from the JSON body, not the HTTP response. When parsing
                // failed both are 0, so the switch falls to default and the unknown-error text
                // stays.
                status = error.status;
                switch (error.code) {
                    case 3:
                        dialogTitle = context.getString(R.string.too_many_open_sessions);
                        text = context.getString(R.string.please_log_out);
                        break;
                    case 4:
                        offerPasswordReset = true;
                        text = context.getString(R.string.incorrect_password_or_email_please_make_sure_click);
                        break;
                    case 2:
                        text = context.getString(R.string.login_error_invalid_username);
                        break;
                    case 1:
                        text = context.getString(R.string.auth_error_403_1);
                        // Body code 1 also clears the stored installation id before the dialog is
                        // shown.
                        AppSettings.setSmdInstallationId(null);
                        break;
                    case 5:
                        text = context.getString(R.string.your_account_has_expired_contact_manager);
                        break;
                    case 12:
                        // Code 12 only leaves early when the body's status is also 403. Otherwise
                        // the unknown-error text stays and the dialog below is shown.
                        if(status == 403) {
                            Application.subscribed = true;
                            UserSession.getInstance(context).updateUser(context, AppSettings.getUsername());
                            ActivityLauncher.startMainActivityForResult(context, true, false, true);
                            return null;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Only body code 4 offers a reset button, which opens the forgot-password link from the
        // stored config. Every other case shows a single-button error dialog titled with
        // dialogTitle.
        if (!offerPasswordReset) {
            ErrorDialogs.showErrorDialogText(context, dialogTitle, text, null);
        } else {
            DialogUtils.showDialogWithMessage((Activity)context, R.string.please_reenter_your_details, text, R.string.ok, R.string.reset,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String forgotPasswordLink = AppSettings.getConfig().getB_link_forgot_password();
                            UrlLauncher.openUrl(context, forgotPasswordLink);
                        }
                    });
        }
        return text;
    }

    /**
     * The parsed error is discarded, so only the HTTP status picks the text: 404 not found, 409
     * already a favourite, anything else unknown.
     */
    public static void handleFavoriteError(Context context, Response response) {
        ApiErrorUtils.parseError(response.errorBody());
        String text = context.getString(R.string.unknown_error);

        switch (response.code()) {
            case 404:
                text = context.getString(R.string.favorite_is_not_found);
                break;
            case 409:
                text = context.getString(R.string.favorite_already);
                break;

            default:
                break;
        }
        // An IllegalStateException raised while showing the dialog is logged rather than
        // propagated, so the caller carries on.
        try {
            ErrorDialogs.showErrorDialog(context, R.string.login, text, null);
        } catch (IllegalStateException e ) {
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }

    /**
     * For a 401, the expired header chooses the path. Absent or "False" clears the tokens and
     * opens login; "True" returns to the main screen as a subscribed user with the trial flag
     * refreshed from the headers. Both of these skip the dialog. Other statuses, or an
     * unrecognised header value, show a dialog whose button runs onClickListener.
     */
    public static void handleSessionError(final Context context, Response<Void> response, View.OnClickListener onClickListener) {
        parseError(response.errorBody());
        String text = context.getString(R.string.unknown_error);
        switch (response.code()) {
            case 401:
                text = context.getString(R.string.user_is_not_authorized);
                String expired = response.headers().get("X-SVPNAPI-Account-Expired");
                if (expired == null || "False".equals(expired)) {
                    AppSettings.setJwt(null, true);
                    AppSettings.setSessionToken(null, true);
                    ActivityLauncher.startLoginActivity(context, true, false);
                    return;
                } else if ("True".equals(expired)) {
                    Application.subscribed = true;
                    UserSession.getInstance(context).updateUser(context, AppSettings.getUsername());
                    Application.preferences.edit().putBoolean("trial", ApiUtils.isAccountTrial(
                            response.headers())).apply();
                    ActivityLauncher.startMainActivityForResult(context, true, true, false);
                    return;
                }
                break;

            default:
                break;
        }
        try {
            ErrorDialogs.showErrorDialog(context, R.string.login, text, onClickListener);
        } catch (IllegalStateException e ) {
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }

    /**
     * Only HTTP 400 is refined by body code: 1 means the id is unknown, 2 means the id is not tied
     * to the session. Whatever the text, clicking the dialog sends the user to the login screen.
     */
    public static void handleInstallationError(Context context, Response response) {
        ApiError error = parseError(response.errorBody());
        String text = context.getString(R.string.unknown_error);
        switch (response.code()) {
            case 400:
                switch (error.code) {
                    case 1:
                        text = context.getString(R.string.installation_id_not_found);
                        break;
                    case 2:
                        text = context.getString(R.string.installation_id_does_not_belong_to_the_session);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        try {
            ErrorDialogs.showErrorDialog(context, R.string.login, text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.startLoginActivity(context, true, false);
                }
            });
        } catch (IllegalStateException e ) {
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }

    /**
     * Only the HTTP status matters here: 401 gives the not-authorized text, and everything else
     * gives the unknown-error text.
     */
    public static void handleLocationsError(Context context, Response<VpnLocationsResponse> response, View.OnClickListener onClickListener) {
        parseError(response.errorBody());
        String text = context.getString(R.string.unknown_error);
        switch (response.code()) {
            case 401:
                text = context.getString(R.string.user_is_not_authorized);
                break;
            default:
                break;
        }
        try {
            ErrorDialogs.showErrorDialog(context, R.string.load_vpn_locations, text,
                    onClickListener);
        } catch (IllegalStateException e ) {
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }

    /**
     * Logs "No session token" only when the status is 401 and the body code is 1. Every other
     * combination, including an unparseable body, logs "Unknown error".
     */
    public static void logApiError(Response response) {
        ApiError error = parseError(response.errorBody());
        Log.e("ApiErrorUtils", response.code() == 401 && error.code ==
                1 ? "No session token" : "Unknown error");
    }

    /**
     * Reads the whole body as a JSON object with integer "status" and "code" fields, and sets
     * failed to false on success. A read error or malformed or incomplete JSON sets failed and
     * leaves status and code at 0. The body must be non-null, since a NullPointerException here is
     * not caught.
     */
    public static ApiError parseError(ResponseBody errorBody) {
        ApiError error = new ApiError();
        try {
            JSONObject json = new JSONObject(errorBody.string());
            error.status = json.getInt("status");
            error.code = json.getInt("code");
            error.failed = false;
            Log.e("ApiErrorUtils", "Error status: " + error.status + ", error code: " + error.code);
        } catch (JSONException | IOException e) {
            error.failed = true;
        }
        return error;
    }

    /**
     * The fields are private but readable by ApiErrorUtils because this class is nested in it.
     */
    public static class ApiError {
        private int status;
        private int code;
        private boolean failed;
    }
}
