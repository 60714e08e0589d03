/*
 * Splits an inclusive IPv4 address range into a list of CIDR blocks that together cover it.
 * Addresses are turned into unsigned 32-bit values held in longs. cidrRange then repeatedly takes,
 * from the current start, the largest block that is aligned to that start and no bigger than what
 * remains, records it and moves past it. A start greater than the end gives an empty list.
 */
package com.bravetro.android.utils;

import java.util.ArrayList;
import java.util.List;

public class IpRangeUtils {
    public static List<String> cidrRange(String start_ip, String end_ip) {
        List<String> cidr = new ArrayList<>();

        long start_ip_long = ipToLong(start_ip);
        long end_ip_long = ipToLong(end_ip);

        while (end_ip_long >= start_ip_long) {
            byte maxSize = 32;

            while (maxSize > 0) {
                long mask = netmasks[maxSize - 1];
                if ((start_ip_long & mask) != start_ip_long) {
                    break;
                }
                maxSize--;
            }

            // hostBits is floor(log2(addresses left)), the largest power-of-two block that fits.
            // With 6 left it is 2, so the prefix may not go below 30, and the longer of the two
            // limits wins.
            byte hostBits = Integer.valueOf((int) Math.floor(Math.log(end_ip_long - start_ip_long + 1) /
                    Math.log(2))).byteValue();
            byte maxDiff = (byte) (32 - hostBits);
            if (maxSize < maxDiff) {
                maxSize = maxDiff;
            }

            String ip = longToIp(start_ip_long);
            cidr.add(ip + "/" + maxSize);

            // Moves past the block by its size, 2^(32 - prefix); for example, /30 adds 4.
            start_ip_long += Math.pow(2, (32 - maxSize));
        }
        return cidr;
    }

    private static long ipToLong(String dottedIP) {
        long[] addrArray = new long[4];
        String[] parts = dottedIP.split("\\.");

        for (int i = 0; i < 4; i++) {
            addrArray[i] = Long.valueOf(parts[i]);
        }
        return (addrArray[0] << 24) + (addrArray[1] << 16) + (addrArray[2] << 8) + addrArray[3];
    }

    private static String longToIp(long longIP) {
        StringBuffer sb = new StringBuffer("");

        sb.append(String.valueOf((longIP >>> 24)));
        sb.append(".");
        sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((longIP & 0x000000FF)));

        return sb.toString();
    }

    /**
     * Entry k has its top k bits set, for k from 0 to 32. These ints sign-extend when ANDed with a
     * long, which sets the upper 32 bits too but leaves results for values below 2^32 unchanged.
     */
    public final static int[] netmasks = new int[]{
            0x00000000,
            0x80000000,
            0xC0000000,
            0xE0000000,
            0xF0000000,
            0xF8000000,
            0xFC000000,
            0xFE000000,
            0xFF000000,
            0xFF800000,
            0xFFC00000,
            0xFFE00000,
            0xFFF00000,
            0xFFF80000,
            0xFFFC0000,
            0xFFFE0000,
            0xFFFF0000,
            0xFFFF8000,
            0xFFFFC000,
            0xFFFFE000,
            0xFFFFF000,
            0xFFFFF800,
            0xFFFFFC00,
            0xFFFFFE00,
            0xFFFFFF00,
            0xFFFFFF80,
            0xFFFFFFC0,
            0xFFFFFFE0,
            0xFFFFFFF0,
            0xFFFFFFF8,
            0xFFFFFFFC,
            0xFFFFFFFE,
            0xFFFFFFFF
    };
}
