/*
 * Checked exception thrown when OpenVPN config text cannot be turned into a profile.
 */
package com.velrolio.sdk.classes.core;

public class ConfigParseError extends Exception {
    public ConfigParseError(String message) {
        super(message);
    }
}
