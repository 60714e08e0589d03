/*
 * Callback interface that receives each new VPNState when the connection state changes.
 */
package com.velrolio.sdk.listeners;

import com.velrolio.sdk.states.VPNState;

public interface StateListener {
    void onStateChanged(VPNState state);
}
