/*
 * Broadcast receiver that turns every received intent into a single callback and ignores the
 * intent's contents; with a null listener, broadcasts are dropped.
 */
package com.bravetro.android.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    private final ActionListener listener;

    public ActionReceiver(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is fixed at construction, so this check is the only guard against a null
        // one.
        if (listener != null) {
            listener.onAction();
        }
    }

    public interface ActionListener {
        void onAction();
    }
}
