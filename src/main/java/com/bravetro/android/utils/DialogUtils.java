/*
 * Builds and shows non-cancelable alert dialogs on an Activity, and shows nothing while that
 * Activity is finishing.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtils {
    /**
     * Title, message and button label are string resource ids. ok runs on the single button and
     * may be null.
     */
    public static void showDialog(Activity context, int title, int msg, int btnLabel, final
    DialogInterface.OnClickListener ok) {
        if (!context.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(title)).setMessage(context.getString(msg))
                    .setCancelable(false).setPositiveButton(context.getString(btnLabel), ok);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Unlike showDialog, the message is a ready string, and a second, negative button runs reset.
     * Back presses and outside taps cannot dismiss the dialog.
     */
    public static void showDialogWithMessage(Activity context, int title, String msg, int btnLabel,
                                             int btnLabelNeg,
                                             final DialogInterface.OnClickListener ok,
                                             final DialogInterface.OnClickListener reset) {
        if (!context.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(title)).setMessage(msg)
                    .setCancelable(false).setPositiveButton(context.getString(btnLabel), ok);
            builder.setNegativeButton(context.getString(btnLabelNeg), reset);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
