// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Tells public addresses from private ones.
 */
public final class PublicIpUtils {

    private PublicIpUtils() {
    }

    /**
     * True when the host (an IP address or a name) has only addresses that are routable on the
     * internet: not loopback, link-local, private (RFC 1918, unique local), shared (100.64/10),
     * multicast or unspecified. A name that does not resolve is not public.
     */
    public static boolean isPublicIp(String host) {
        if (host == null || host.isBlank()) {
            return false;
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host.trim());
        } catch (UnknownHostException e) {
            return false;
        }
        for (InetAddress address : addresses) {
            if (!isPublic(address)) {
                return false;
            }
        }
        return addresses.length > 0;
    }

    private static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        byte[] b = address.getAddress();
        if (address instanceof Inet4Address) {
            int first = b[0] & 0xff;
            int second = b[1] & 0xff;
            // 100.64.0.0/10 shared address space, 0.0.0.0/8 and 240.0.0.0/4 reserved
            return !(first == 100 && second >= 64 && second <= 127) && first != 0 && first < 240;
        }
        if (address instanceof Inet6Address) {
            // fc00::/7 unique local
            return (b[0] & 0xfe) != 0xfc;
        }
        return true;
    }
}
