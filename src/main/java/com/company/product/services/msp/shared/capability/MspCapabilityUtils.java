/*
 * Decides which optional capabilities a peer has and whether it supports license allocation.
 * Capability lists are cleaned into a sorted, duplicate-free set, stored as one comma-separated
 * column value of at most 1024 characters, and parsed back. License allocation counts as supported
 * when the capability is listed, or when the three-part version taken from the peer's version
 * string gets a result of zero or more from VersionComparator.compare against the threshold.
 */
package com.company.product.services.msp.shared.capability;

import com.company.product.services.settings.VersionComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MspCapabilityUtils {

    public static final String LICENSE_ALLOCATION = "license_allocation";

    /**
     * Peers reporting this short version or later are treated as supporting license allocation
     * even when they do not list it.
     */
    static final String LICENSE_ALLOCATION_SINCE_VERSION = "11.3.0";

    /**
     * Immutable; getLocalCapabilities returns a mutable copy.
     */
    private static final List<String> LOCAL_CAPABILITIES = List.of(LICENSE_ALLOCATION);

    static final int MAX_COLUMN_LENGTH = 1024;

    private static final String COLUMN_SEPARATOR = ",";

    /**
     * Ids are 1 to 64 letters, digits, underscores, dots or hyphens, so they can never contain the
     * comma separator.
     */
    private static final Pattern CAPABILITY_ID = Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    /**
     * Anchored only at the start: '11.3.0-beta' yields 11.3.0, while 'v11.3.0' and '11.3' yield
     * nothing.
     */
    private static final Pattern SHORT_VERSION = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)");

    public enum LicenseAllocationSupport {
        SUPPORTED, UNSUPPORTED, UNKNOWN
    }

    private MspCapabilityUtils() {
    }

    public static List<String> getLocalCapabilities() {
        return new ArrayList<>(LOCAL_CAPABILITIES);
    }

    public static Set<String> normalize(final Collection<String> capabilities) {
        final Set<String> normalized = new TreeSet<>();
        if (capabilities == null) {
            return normalized;
        }
        for (final String capability : capabilities) {
            // Null becomes empty, which fails the pattern, and ids with inner spaces fail too.
            // Example: [' b ', 'a', 'a', null, 'x y'] gives {a, b}.
            final String trimmed = capability != null ? capability.trim() : "";
            if (CAPABILITY_ID.matcher(trimmed).matches()) {
                normalized.add(trimmed);
            }
        }
        return normalized;
    }

    public static String toColumnValue(final Collection<String> capabilities) {
        final StringBuilder columnValue = new StringBuilder();
        for (final String capability : normalize(capabilities)) {
            final int separatorLength = columnValue.length() == 0 ? 0 : COLUMN_SEPARATOR.length();
            // Stops at the first id that would exceed the limit, dropping it and all later ones in
            // sort order.
            if (columnValue.length() + separatorLength + capability.length() > MAX_COLUMN_LENGTH) {
                break;
            }
            if (separatorLength > 0) {
                columnValue.append(COLUMN_SEPARATOR);
            }
            columnValue.append(capability);
        }
        // An empty result is stored as null, not as an empty string.
        return columnValue.length() == 0 ? null : columnValue.toString();
    }

    public static Set<String> fromColumnValue(final String columnValue) {
        if (columnValue == null || columnValue.isBlank()) {
            return Collections.emptySet();
        }
        final Set<String> capabilities = new TreeSet<>();
        // split drops trailing empty pieces and blank ones are skipped, so 'a, ,b,' yields {a, b}.
        // Pieces are trimmed but not checked against the id pattern.
        for (final String capability : columnValue.split(COLUMN_SEPARATOR)) {
            if (!capability.isBlank()) {
                capabilities.add(capability.trim());
            }
        }
        return capabilities;
    }

    public static boolean supportsLicenseAllocation(final String peerVersion, final String peerCapabilities) {
        return hasLicenseAllocation(peerVersion, fromColumnValue(peerCapabilities));
    }

    public static LicenseAllocationSupport getLicenseAllocationSupport(final String peerVersion,
            final Collection<String> peerCapabilities) {
        if (hasLicenseAllocation(peerVersion, peerCapabilities != null ? peerCapabilities : Collections.emptySet())) {
            return LicenseAllocationSupport.SUPPORTED;
        }
        // Null capabilities mean the peer sent none, so failing the version check gives UNKNOWN,
        // while an empty collection gives UNSUPPORTED.
        return peerCapabilities == null ? LicenseAllocationSupport.UNKNOWN : LicenseAllocationSupport.UNSUPPORTED;
    }

    private static boolean hasLicenseAllocation(final String peerVersion, final Collection<String> peerCapabilities) {
        if (peerCapabilities.contains(LICENSE_ALLOCATION)) {
            return true;
        }
        final String shortVersion = extractShortVersion(peerVersion);
        return shortVersion != null && VersionComparator.compare(shortVersion, LICENSE_ALLOCATION_SINCE_VERSION, 3) >= 0;
    }

    public static List<String> withVersionImpliedCapabilities(final String shortVersion,
            final List<String> capabilities) {
        final String reportedShort = extractShortVersion(shortVersion);
        if (reportedShort != null && VersionComparator.compare(reportedShort, LICENSE_ALLOCATION_SINCE_VERSION, 3) >= 0
                && (capabilities == null || !capabilities.contains(LICENSE_ALLOCATION))) {
            final List<String> withLicenseAllocation = capabilities == null ? new ArrayList<>() : new ArrayList<>(capabilities);
            withLicenseAllocation.add(LICENSE_ALLOCATION);
            return withLicenseAllocation;
        }
        // Returns the given list itself, possibly null, when nothing is added.
        return capabilities;
    }

    static String extractShortVersion(final String version) {
        if (version == null) {
            return null;
        }
        final Matcher matcher = SHORT_VERSION.matcher(version.trim());
        return matcher.find() ? matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3) : null;
    }
}
