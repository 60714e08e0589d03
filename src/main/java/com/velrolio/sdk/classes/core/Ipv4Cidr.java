/*
 * Holds an IPv4 address with a prefix length derived from a dotted netmask, printed as
 * address/prefix.
 */
package com.velrolio.sdk.classes.core;

import java.util.Locale;

class Ipv4Cidr {
    String address;
    int prefixLength;

    public Ipv4Cidr(String address, String netmask) {
        this.address = address;
        long ipToLong = ipToLong(netmask) + 4294967296L;
        int i = 0;
        while ((1 & ipToLong) == 0) {
            ipToLong >>= 1;
            i++;
        }
        if (ipToLong != 8589934591L >> i) {
            this.prefixLength = 32;
        } else {
            this.prefixLength = 32 - i;
        }
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", this.address, Integer.valueOf(this.prefixLength));
    }

    static long ipToLong(String str) {
        String[] split = str.split("\\.");
        return (0 + ((long) (Long.parseLong(split[0]) << 24))) + ((long) (Integer.parseInt(split[1]) << 16)) + ((long) (Integer.parseInt(split[2]) << 8)) + ((long) Integer.parseInt(split[3]));
    }
}
