/*
 * Auth response body read from JSON: data holds a JWT token, the VPN access and secret keys, and
 * the user's name. Any level the body lacks stays null.
 */
package com.velrolio.sdk.smb.response;

public class AuthResponse extends BaseResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Jwt jwt;
        private Vpn vpn;
        private User user;

        public Jwt getJwt() {
            return jwt;
        }

        public Vpn getVpn() {
            return vpn;
        }

        public User getUser() {
            return user;
        }

        public static class Jwt {

            private String token;

            public String getToken() {
                return token;
            }
        }

        /**
         * The stub sign-in stores these two keys in AppSettings and gives them to VpnManager as
         * the username and password.
         */
        public static class Vpn {

            private String accessKey;
            private String secretKey;

            public String getAccessKey() {
                return accessKey;
            }

            public String getSecretKey() {
                return secretKey;
            }
        }

        public static class User {

            private String username;

            public String getUsername() {
                return username;
            }
        }
    }
}
