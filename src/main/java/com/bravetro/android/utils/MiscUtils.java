package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class MiscUtils {

    public static void showCenteredToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Formats seconds as HH:MM:SS, e.g. 3725 gives 01:02:05. Hours are not wrapped.
     */
    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Opens the web tweet composer with the text filled in, for devices without the Twitter app.
     */
    public static void shareOnTwitter(Context context, String text) {
        try {
            openUrl(context, "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
    }

    public static void openUrl(Context context, String url) {
        UrlLauncher.openUrl(context, url);
    }

    /**
     * Disables the view and enables it again after the given milliseconds, so repeat taps are
     * ignored meanwhile.
     */
    public static void disableViewFor(Activity activity, final View view, int ms) {
        view.setEnabled(false);
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, ms);
    }
}
