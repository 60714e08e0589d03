/*
 * The two tunnel protocols the SDK names: OpenVPN and IKEv2.
 */
package com.velrolio.sdk;

public enum Proto {
    OpenVPN,
    IKEv2
}
