/*
 * Connection states passed to StateListener.onStateChanged.
 */
package com.velrolio.sdk.states;

public enum VPNState {
    Unknown,
    Disconnected,
    Connecting,
    Connected,
    ConnectionError,
    OpenVPN_ConnectionErrorNeedRestart
}
