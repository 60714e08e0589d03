package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bravetro.android.dialogs.ErrorDialogFragment;

/**
 * Shows ErrorDialogFragment. The context must be an Activity. Showing commits a fragment
 * transaction, which throws IllegalStateException once the activity has saved its state.
 */
public class ErrorDialogs {

    /**
     * A null listener clears any close listener left by an earlier dialog.
     */
    public static void showErrorDialogText(Context context, String title, String text, View.OnClickListener closeListener) {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(title, text);
        ErrorDialogFragment.setCloseListener(closeListener);
        dialog.show(((Activity) context).getFragmentManager(), "errorDialog");
    }

    public static void showErrorDialog(Context context, int title, String text, View.OnClickListener closeListener) {
        showErrorDialogText(context, context.getString(title), text, closeListener);
    }
}
