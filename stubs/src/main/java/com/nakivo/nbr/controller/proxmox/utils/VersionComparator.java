// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.proxmox.utils;

/**
 * Compares Proxmox VE versions such as "8.2.4" or "9.1-2" part by part, numerically.
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    /**
     * Compares the first {@code parts} numeric parts of two versions; a missing part counts as 0.
     * For example, compare("8.2.4", "8.2", 2) is 0 and compare("9.1", "9.0", 1) is 0.
     *
     * @return a negative number, zero or a positive number as v1 is below, equal to or above v2
     */
    public static int compare(String v1, String v2, int parts) {
        long[] a = numericParts(v1);
        long[] b = numericParts(v2);
        for (int i = 0; i < parts; i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * True for a version below 9.1, including a missing one.
     */
    public static boolean isBelow91(String version) {
        return version == null || compare(version, "9.1", 2) < 0;
    }

    /**
     * True for a version below 9.2, including a missing one.
     */
    public static boolean isBelow92(String version) {
        return version == null || compare(version, "9.2", 2) < 0;
    }

    /**
     * The runs of digits of the version, in order: "9.1-2" gives 9, 1, 2.
     */
    private static long[] numericParts(String version) {
        String[] tokens = version.trim().split("\\D+");
        int offset = tokens.length > 0 && tokens[0].isEmpty() ? 1 : 0;
        long[] parts = new long[Math.max(0, tokens.length - offset)];
        for (int i = 0; i < parts.length; i++) {
            String token = tokens[i + offset];
            parts[i] = token.length() > 18 ? Long.MAX_VALUE : Long.parseLong(token);
        }
        return parts;
    }
}
