// Stand-in for the strongSwan Android VPN state service (org.strongswan.android.logic): a bound
// service that reports the state of the IKEv2 connection to registered listeners. The state is
// held once per process, so every bound VpnStateService and the started CharonVpnService (which
// moves it) agree. Listeners are told on the thread that changes the state; CharonVpnService
// changes it on the main thread.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    /* runs the connection steps CharonVpnService posts, on the main thread */
    static final Handler engineHandler = new Handler(Looper.getMainLooper());

    private static State state = State.DISABLED;
    private static ErrorState errorState = ErrorState.NO_ERROR;
    private static final List<VpnStateListener> listeners = new ArrayList<VpnStateListener>();

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops any connection steps still pending and clears the error, so the state is DISABLED with
     * NO_ERROR when the listeners are told.
     */
    public void disconnect() {
        engineHandler.removeCallbacksAndMessages(null);
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    static void setState(State newState, ErrorState newErrorState) {
        state = newState;
        errorState = newErrorState;
        // A listener may unregister itself, or disconnect, while being told.
        for (VpnStateListener listener : new ArrayList<VpnStateListener>(listeners)) {
            listener.stateChanged();
        }
    }
}
