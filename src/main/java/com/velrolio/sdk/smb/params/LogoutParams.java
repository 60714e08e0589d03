/*
 * Request data holding only an installation id, with no getter.
 */
package com.velrolio.sdk.smb.params;

public class LogoutParams {

    private String installationId;

    public LogoutParams(String installationId) {
        this.installationId = installationId;
    }
}
