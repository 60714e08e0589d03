/*
 * Response whose data holds an installation id; both data and the id stay null when absent.
 */
package com.velrolio.sdk.smb.response;

public class InstallationResponse extends BaseResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String installationId;

        public String getInstallationId() {
            return installationId;
        }
    }
}
