package com.velrolio.sdk.smb.response;

import com.google.gson.annotations.SerializedName;

public class VpnLocation {

    private String objectId;
    private String name;
    // Host of the location's server
    private String dns;
    // Host used instead of dns when web filtering is on
    private String alternateDns;
    // Full OpenVPN config; when absent the config's openvpnTemplate is used
    private String ovpnConfig;
    private Icon icon;
    private GeoPoint geoPoint;
    @SerializedName("ACL")
    private ACL acl;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getDns() {
        return dns;
    }

    public String getAlternateDns() {
        return alternateDns;
    }

    public String getOvpnConfig() {
        return ovpnConfig;
    }

    public Icon getIcon() {
        return icon;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public static class Icon {

        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class GeoPoint {

        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
