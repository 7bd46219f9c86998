/*
 * Static helpers that sort a VME manager version against a fixed supported range, decide whether a
 * server DTO should be online, and tell whether a throwable means the manager cannot be reached.
 * Both version checks reduce the string to its leading numeric part first. A null or unparsable
 * version therefore counts as neither below nor above the range.
 */
package com.company.product.hypervisors.vme.util;

import com.company.product.libs.vme.exception.VmeConnectionTimeoutException;
import com.company.product.libs.vme.exception.VmeFailures;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.Utils;

import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VmeUtils {
    public static final String VERSION_UNKNOWN = "unknown";

    private static final String POWER_STATE_ON = "on";
    private static final String POWER_STATE_RUNNING = "running";
    private static final String STATUS_PROVISIONED = "provisioned";
    /**
     * Anchored at the start, it skips leading whitespace and an optional "v" or "V", then captures
     * dotted digits, so " V8.1.0-beta" yields "8.1.0" and "beta8" yields no match.
     */
    private static final Pattern NUMERIC_VERSION = Pattern.compile("^\\s*v?(\\d+(?:\\.\\d+)*)", Pattern.CASE_INSENSITIVE);

    private VmeUtils() {
    }

    public static boolean isBelowMinimumSupportedVersion(String version) {
        String numericVersion = numericVersion(version);
        // For example "8.0.2" compares below "8.0.3" and returns true, while an unparsable version
        // returns false.
        return numericVersion != null && VersionComparator.compare(numericVersion, "8.0.3") < 0;
    }

    public static boolean isAboveMaximumSupportedVersion(String version) {
        String numericVersion = numericVersion(version);
        return numericVersion != null && VersionComparator.compare(numericVersion, "9.0.2") > 0;
    }

    private static String numericVersion(String version) {
        if (version == null) {
            return null;
        }
        Matcher matcher = NUMERIC_VERSION.matcher(version);
        // find() still only matches at the start because of the ^ anchor, and group(1) excludes
        // the "v" prefix.
        return matcher.find() ? matcher.group(1) : null;
    }

    public static boolean isHostExpectedOnline(ServerDto server) {
        if (server == null || server.getPowerState() == null) {
            return false;
        }

        // Locale.ROOT keeps the lowercasing independent of the default locale, so "ON" and
        // "Running" match the constants.
        String powerState = server.getPowerState().toLowerCase(Locale.ROOT);
        if (!POWER_STATE_ON.equals(powerState) && !POWER_STATE_RUNNING.equals(powerState)) {
            return false;
        }

        String status = server.getStatus();
        // A missing or blank status is treated like "provisioned", so only an explicit other
        // status keeps a powered-on host from counting as online.
        return status == null || status.trim().isEmpty() || STATUS_PROVISIONED.equalsIgnoreCase(status.trim());
    }

    public static boolean isManagerUnreachable(Throwable throwable) {
        if (throwable == null) {
            return false;
        }

        Throwable root = Utils.getRootCause(throwable);
        // The outer throwable is tested for the timeout type as well as the root cause, because a
        // wrapped timeout can have a different root cause.
        return Utils.isConnectionException(root)
                || root instanceof InterruptedIOException
                || root instanceof VmeConnectionTimeoutException
                || throwable instanceof VmeConnectionTimeoutException;
    }

    public static boolean isManagerUnavailable(Throwable throwable) {
        // This widens the reachability test with the failure checks in VmeFailures, so any
        // throwable either test accepts counts as unavailable.
        return isManagerUnreachable(throwable) || VmeFailures.isManagerUnavailable(throwable);
    }
}
