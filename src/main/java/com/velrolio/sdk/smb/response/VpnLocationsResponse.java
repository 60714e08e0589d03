/*
 * Response listing VPN locations in groups: favourite, private, public and recommended lists, plus
 * one nearest location, each read from its own JSON key.
 */
package com.velrolio.sdk.smb.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VpnLocationsResponse extends BaseResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private VpnLocations vpnLocations;

        public VpnLocations getVpnLocations() {
            return vpnLocations;
        }

        /**
         * Only the lists named in the request's filter are present; the others stay null.
         */
        public static class VpnLocations {

            private List<VpnLocation> favorite;
            /**
             * private and public are Java keywords, so the fields get other names and are mapped
             * back to those keys.
             */
            @SerializedName("private")
            private List<VpnLocation> privateLocations;
            @SerializedName("public")
            private List<VpnLocation> publicLocations;
            private List<VpnLocation> recommended;
            /**
             * This is a single object, not a list, and it stays null when the body has none.
             */
            private VpnLocation nearest;

            public List<VpnLocation> getFavorite() {
                return favorite;
            }

            public List<VpnLocation> getPrivate() {
                return privateLocations;
            }

            public List<VpnLocation> getPublic() {
                return publicLocations;
            }

            public List<VpnLocation> getRecommended() {
                return recommended;
            }

            public VpnLocation getNearest() {
                return nearest;
            }
        }
    }
}
