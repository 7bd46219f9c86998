/*
 * Static helpers for network input. They recognise special network target ids, match an IP address
 * against CIDR, comma-list or wildcard patterns, validate hostnames and IPv4 addresses, and expand
 * a last-octet IPv4 range into single addresses. matchesPattern picks one matcher from the
 * characters in the pattern; the list path reuses matchesListEntry and matchesWildcard, while CIDR
 * parsing uses cidrAddress and isOctet. Only extractHostnameOrIps expands a range through
 * extractIpRange. The class holds no mutable state.
 */
package com.company.product.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class NetworkUtils {

    /**
     * Dot-separated labels of 1 to 63 characters drawn from letters, digits, hyphens and
     * underscores; a label cannot begin or end with a hyphen, and a trailing dot is not allowed.
     */
    private static final Pattern PHYSICAL_HOSTNAME_PATTERN = Pattern.compile(
            "^[a-z\\d_]([a-z\\d\\-_]{0,61}[a-z\\d_])?(\\.[a-z\\d_]([a-z\\d\\-_]{0,61}[a-z\\d_])?)*$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Strict single-IPv4 validation.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])(\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])){3}$"
    );

    private static final int MAX_HOST_LENGTH = 250;

    /**
     * Compared against the trimmed, lower-cased token, so "LOCALHOST" is rejected too.
     */
    private static final Set<String> RESERVED_HOSTS = Set.of(
            "localhost",
            "127.0.0.1",
            "::1"
    );


    public static boolean isSkipNetworkAdapter(String vid) {
        return vid != null && vid.equals("SKIP_NETWORK_ADAPTER");
    }

    public static boolean isNotConnectToNetwork(String vid) {
        return vid != null && vid.equals("NOT_CONNECTED");
    }

    public static boolean isIsolatedNetwork(String vid) {
        return vid != null && vid.equals("ISOLATED_NETWORK");
    }

    /**
     * True for NOT_CONNECTED and ISOLATED_NETWORK only; SKIP_NETWORK_ADAPTER is not a special
     * target.
     */
    public static boolean isSpecialTarget(String vid) {
        return isNotConnectToNetwork(vid) || isIsolatedNetwork(vid);
    }


    /**
     * Checks run in this order, so any slash sends the whole pattern to matchesCIDR, where each
     * entry needs its own prefix. A comma without a slash means a list. The pattern must not be
     * null.
     */
    public static boolean matchesPattern(String ip, String pattern) {
        if (pattern.contains("/")) {
            return matchesCIDR(ip, pattern);
        } else if (pattern.contains(",")) {
            return matchesList(ip, pattern);
        } else if (pattern.contains("*")) {
            return matchesWildcard(ip, pattern);
        } else {
            return matchesListEntry(ip, pattern);
        }
    }


    /**
     * Entries may be separated by commas, semicolons, any whitespace or a byte order mark; the
     * Unicode flag widens \s to Unicode spaces.
     */
    private static final Pattern CIDR_LIST_SEPARATOR = Pattern.compile(
            "[,;\\s\\uFEFF]+", Pattern.UNICODE_CHARACTER_CLASS);

    public static boolean matchesCIDR(String ip, String cidr) {
        if (ip == null || cidr == null) return false;

        for (String entry : CIDR_LIST_SEPARATOR.split(cidr)) {
            if (entry.isEmpty()) continue;
            if (matchesSingleCIDR(ip, entry)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSingleCIDR(String ip, String cidr) {
        try {
            String[] parts = cidr.split("/", -1);
            if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
                return false;
            }

            String network = parts[0].trim();
            int prefix = Integer.parseInt(parts[1].trim());

            byte[] ipBytes = cidrAddress(ip);
            byte[] networkBytes = cidrAddress(network);
            if (ipBytes == null || networkBytes == null) {
                return false;
            }
            // A 4-byte IPv4 address never matches a 16-byte IPv6 network, nor the other way round.
            if (ipBytes.length != networkBytes.length) {
                return false;
            }

            int maxPrefix = ipBytes.length * 8;
            if (prefix < 0 || prefix > maxPrefix) {
                return false;
            }

            int fullBytes = prefix / 8;
            int remainingBits = prefix % 8;

            for (int i = 0; i < fullBytes; i++) {
                if (ipBytes[i] != networkBytes[i]) return false;
            }
            if (remainingBits > 0) {
                int mask = (-1 << (8 - remainingBits));
                return (ipBytes[fullBytes] & mask) == (networkBytes[fullBytes] & mask);
            }
            return true;
        } catch (Exception e) {
            // Bad prefix numbers and IPv6 text that InetAddress.ofLiteral rejects end up here as
            // no match.
            return false;
        }
    }

    /** Returns the raw address bytes; null if an IPv4 address is malformed. */
    private static byte[] cidrAddress(String value) {
        String s = value.trim();
        if (s.indexOf(':') >= 0) {
            // IPv6 literal, parsed without a DNS lookup
            return InetAddress.ofLiteral(s).getAddress();
        }
        String[] octets = s.split("\\.", -1);
        if (octets.length != IPV4_OCTETS) {
            return null;
        }
        byte[] bytes = new byte[IPV4_OCTETS];
        for (int i = 0; i < IPV4_OCTETS; i++) {
            if (!isOctet(octets[i])) return null;
            bytes[i] = (byte) Integer.parseInt(octets[i]);
        }
        return bytes;
    }

    private static final int IPV4_OCTETS = 4;

    public static boolean matchesWildcard(String ip, String wildcard) {
        if (ip == null || wildcard == null) return false;

        String[] ipOctets = ip.trim().split("\\.", -1);
        String[] patternOctets = wildcard.trim().split("\\.", -1);

        // The address needs exactly four parts; the pattern may have fewer only when it ends with
        // "*".
        if (ipOctets.length != IPV4_OCTETS || patternOctets.length > IPV4_OCTETS) {
            return false;
        }

        for (int i = 0; i < patternOctets.length; i++) {
            String patternOctet = patternOctets[i].trim();
            boolean last = (i == patternOctets.length - 1);

            if (patternOctet.equals("*")) {
                if (last) {
                    // Trailing wildcard catches the rest, but every remaining
                    // IP octet must still be a valid integer (rejects "192.168.x.5")
                    for (int j = i; j < IPV4_OCTETS; j++) {
                        if (!isOctet(ipOctets[j])) return false;
                    }
                    return true;
                }
                // Non-trailing wildcard: the corresponding IP octet must still
                // be a valid integer
                if (!isOctet(ipOctets[i])) {
                    return false;
                }
            } else {
                // Pattern octet wasn't "*" - both it and the IP octet
                // must be valid 0-255 integers.
                if (!isOctet(patternOctet) || !isOctet(ipOctets[i])) {
                    return false;
                }

                // Octets are compared as numbers, so pattern "010" matches address octet "10".
                if (Integer.parseInt(patternOctet) != Integer.parseInt(ipOctets[i])) {
                    return false;
                }
            }
        }
        return patternOctets.length == IPV4_OCTETS;
    }

    private static boolean isOctet(String value) {
        if (value.isEmpty() || value.length() > 3) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return Integer.parseInt(value) <= 255;
    }

    public static boolean matchesList(String ip, String list) {
        // Entries are not trimmed here; matchesListEntry trims each one.
        String[] patterns = list.split(",");
        for (String pattern : patterns) {
            if (matchesListEntry(ip, pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesListEntry(String ip, String entry) {
        String candidate = entry.trim();
        // An entry matches either as the exact same string or as a wildcard pattern; the exact
        // compare also lets a non-IP entry match an equal non-IP value.
        return ip.equals(candidate) || matchesWildcard(ip, candidate);
    }

    public static List<String> extractHostnameOrIps(String hosts) {
        List<String> hostnameOrIps = new ArrayList<>(1);

        // A comma takes priority: entries are trimmed and empty ones dropped but not validated,
        // and ranges inside a list are not expanded.
        boolean isMultipleHostnameOrIp = hosts.contains(",");
        if (isMultipleHostnameOrIp) {
            String[] hostArray = hosts.split(",");
            for (String host : hostArray) {
                host = host.trim();
                if (!host.isEmpty()) {
                    hostnameOrIps.add(host);
                }
            }

        } else if (isIpRange(hosts)) {
            hostnameOrIps.addAll(extractIpRange(hosts));

        } else {
            hostnameOrIps.add(hosts);
        }

        return hostnameOrIps;
    }

    /**
     * Accepts only a single, well-formed IPv4 dotted-quad address.
     */
    public static boolean isIpv4(String value) {
        // Each octet is 1 to 3 digits from 0 to 255 with leading zeros allowed, and surrounding
        // whitespace is ignored.
        return value != null && IPV4_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * Validates a hostname or a single IPv4 address.
     * Rejects reserved loopback hosts, overlong values and other malformed input.
     */
    public static boolean isValidHostnameOrIp(String value) {
        if (value == null) return false;
        String token = value.trim();
        if (token.isEmpty() || token.length() > MAX_HOST_LENGTH) return false;
        if (RESERVED_HOSTS.contains(token.toLowerCase())) return false;
        return isIpv4(token) || PHYSICAL_HOSTNAME_PATTERN.matcher(token).matches();
    }

    /**
     * Accepts an IPv4 range or a valid hostname/IP address.
     */
    public static boolean isValidPhysicalHostToken(String value) {
        if (value == null) return false;
        String token = value.trim();
        // Ranges pass before the length and reserved-host checks, so any range whose two endpoints
        // are IPv4 is accepted.
        if (isIpRange(token)) {
            return true;
        }
        return isValidHostnameOrIp(token);
    }

    private static boolean isIpRange(String candidate) {
        if (candidate == null || !candidate.contains("-")) {
            return false;
        }
        String[] endpoints = candidate.split("-");
        return endpoints.length == 2 && isIpv4(endpoints[0]) && isIpv4(endpoints[1]);
    }

    /**
     * The only caller checks isIpRange first, so both endpoints are valid dotted quads and the
     * index accesses below stay in bounds.
     */
    private static List<String> extractIpRange(String ipRange) {
        List<String> ipList = new ArrayList<>();

        String[] arrIpRange = ipRange.split("-");
        arrIpRange[0] = arrIpRange[0].trim();
        arrIpRange[1] = arrIpRange[1].trim();

        String[] separateIpFirst = arrIpRange[0].split("\\.");
        String[] separateIPLast = arrIpRange[1].split("\\.");

        for (int i = 0; i < IPV4_OCTETS; i++) {
            if (!separateIpFirst[i].equals(separateIPLast[i]) || i == 3) {
                if (i < 3) {
                    return ipList;
                }

                int fromIp = Integer.parseInt(separateIpFirst[i]);
                int toIp = Integer.parseInt(separateIPLast[i]);
                if (fromIp > toIp) {
                    return ipList;
                }

                for (; fromIp <= toIp; fromIp++) {
                    // The prefix is copied from the trimmed first endpoint, and the last octet is
                    // printed from its parsed value, so "010" becomes "10".
                    String ip = arrIpRange[0].substring(0, arrIpRange[0].lastIndexOf(".") + 1) + fromIp;
                    ipList.add(ip);
                }
            }
        }

        return ipList;
    }
}
