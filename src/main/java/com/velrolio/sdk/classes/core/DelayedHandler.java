/*
 * Handler bound to the supplied looper, holding a runnable that asks the VpnManager singleton to
 * save the user eventually.
 */
package com.velrolio.sdk.classes.core;

import android.os.Handler;
import android.os.Looper;

import com.velrolio.sdk.VpnManager;

public class DelayedHandler extends Handler
{

    public DelayedHandler(Looper looper)
    {
        super(looper);
    }

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            VpnManager.getInstance().saveUserEventually();
        }

    };

}
