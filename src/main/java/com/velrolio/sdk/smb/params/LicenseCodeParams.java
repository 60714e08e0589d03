/*
 * Request data pairing a licence code with an installation id, with no getters for either.
 */
package com.velrolio.sdk.smb.params;

public class LicenseCodeParams {

    private String licenseCode;
    private String installationId;

    public LicenseCodeParams(String licenseCode, String installationId) {
        this.licenseCode = licenseCode;
        this.installationId = installationId;
    }
}
