package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bravetro.android.activities.ChoosePlanActivity;
import com.bravetro.android.activities.DispatchActivity;
import com.bravetro.android.activities.EulaActivity;
import com.bravetro.android.activities.LoginActivity;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.activities.RegisterActivity;

/**
 * Starts the app's screens with the extras they read. A clearTask flag starts the screen as the
 * only one of a new task, so back does not return to the caller.
 */
public class ActivityLauncher {

    public static final int REQUEST_LOGIN = 7001;
    /**
     * Handled by BaseVpnActivity.onActivityResult as the subscription purchase.
     */
    public static final int REQUEST_CHOOSE_PLAN = 8880;

    /**
     * "expired" and "absent" are always put, so the main screen stores both flags afresh.
     */
    public static void startMainActivityForResult(Context context, boolean clearTask, boolean expired, boolean absent) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("expired", expired);
        intent.putExtra("absent", absent);
        start(context, intent, clearTask);
    }

    /**
     * LoginActivity checks only whether "showVerificationRequired" is present, so it is put only
     * when true.
     */
    public static void startLoginActivity(Context context, boolean clearTask, boolean showVerificationRequired) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (showVerificationRequired) {
            intent.putExtra("showVerificationRequired", true);
        }
        start(context, intent, clearTask);
    }

    public static void startLoginActivityForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
    }

    /**
     * The EULA screen replaces the sign-in screens; it goes on to the main screen once accepted.
     */
    public static void startEulaActivity(Context context) {
        start(context, new Intent(context, EulaActivity.class), true);
    }

    /**
     * RegisterActivity reads "token" and "sku", and empties its fields when "clearFields" is
     * present.
     */
    public static void startRegisterActivity(Activity activity, String token, String sku, boolean clearFields, int requestCode) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("sku", sku);
        if (clearFields) {
            intent.putExtra("clearFields", true);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startDispatchActivity(Activity activity, boolean clearTask) {
        start(activity, new Intent(activity, DispatchActivity.class), clearTask);
    }

    /**
     * ChoosePlanActivity reads "isUpgrade", and checks only whether "skipChoosingPlan" is present.
     * For a result, the request code is REQUEST_CHOOSE_PLAN.
     */
    public static void startChoosePlanActivity(Activity activity, boolean forResult, boolean skipChoosingPlan, boolean isUpgrade) {
        Intent intent = new Intent(activity, ChoosePlanActivity.class);
        intent.putExtra("isUpgrade", isUpgrade);
        if (skipChoosingPlan) {
            intent.putExtra("skipChoosingPlan", true);
        }
        if (forResult) {
            activity.startActivityForResult(intent, REQUEST_CHOOSE_PLAN);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * A context that is not an Activity (a service or receiver) needs a new task to start one.
     */
    private static void start(Context context, Intent intent, boolean clearTask) {
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
