/*
 * Remote configuration returned by the API: the consumer API base address, help and password
 * links, the account refresh interval, the OpenVPN template and the time the location configs last
 * changed. Each level stays null when the body omits it.
 */
package com.velrolio.sdk.smb.response;

import java.util.Date;

public class ConfigResponse extends BaseResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Config config;

        public Config getConfig() {
            return config;
        }

        public static class Config {

            private String wr_consumer_api_base_uri;
            // Minutes between account checks
            private int accountRefreshInterval;
            private String b_link_forgot_password;
            // OpenVPN config text with "{$DNS}" where the location's host goes
            private String openvpnTemplate;
            private Date vpnConfigsUpdatedAt;
            private String wr_link_kb;
            private String wr_link_support_request;

            public String getWr_consumer_api_base_uri() {
                return wr_consumer_api_base_uri;
            }

            /**
             * This field is a primitive int, so it reads 0 when the body has no value.
             */
            public int getAccountRefreshInterval() {
                return accountRefreshInterval;
            }

            public String getB_link_forgot_password() {
                return b_link_forgot_password;
            }

            /**
             * Callers must replace "{$DNS}" before parsing this text. Otherwise the parsed remote
             * host is the literal placeholder.
             */
            public String getOpenvpnTemplate() {
                return openvpnTemplate;
            }

            public Date getVpnConfigsUpdatedAt() {
                return vpnConfigsUpdatedAt;
            }

            public String getWr_link_kb() {
                return wr_link_kb;
            }

            public String getWr_link_support_request() {
                return wr_link_support_request;
            }
        }
    }
}
