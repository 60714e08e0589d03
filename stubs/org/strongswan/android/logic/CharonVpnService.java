// Stand-in for the strongSwan Android VPN engine (org.strongswan.android.logic.CharonVpnService):
// a started service that takes the extras "username", "gateway" and "password" and moves the
// shared VpnStateService state in two main-thread steps: CONNECTING, then CONNECTED. With no
// gateway the attempt ends DISABLED with GENERIC_ERROR; with no username or password it ends
// DISABLED with AUTH_FAILED. No tunnel is made.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

public class CharonVpnService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String username = intent.getStringExtra("username");
        final String gateway = intent.getStringExtra("gateway");
        final String password = intent.getStringExtra("password");

        // A new start replaces an attempt still under way.
        VpnStateService.engineHandler.removeCallbacksAndMessages(null);
        VpnStateService.engineHandler.post(new Runnable() {
            @Override
            public void run() {
                VpnStateService.setState(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);
                VpnStateService.engineHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(gateway)) {
                            VpnStateService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.GENERIC_ERROR);
                        } else if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                            VpnStateService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.AUTH_FAILED);
                        } else {
                            VpnStateService.setState(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
