package com.company.product.hypervisors.oraclerman.util;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers on RMAN output and on the OS of database hosts.
 */
public final class OracleRmanUtils {

    /** An RMAN or Oracle error line, e.g. "RMAN-06059: expected archived log not found". */
    private static final Pattern ERROR_LINE = Pattern.compile("^\\s*((?:RMAN|ORA)-\\d{5}:.*)$", Pattern.MULTILINE);

    /** Errors of a backup that cannot read archived logs: missing logs or an unreadable file. */
    private static final String[] ARCHIVE_LOG_ERRORS = {"RMAN-06059", "ORA-19625", "RMAN-06061"};

    /** Supported OS names (lower case) with their lowest and highest supported major versions. */
    private static final Map<String, int[]> SUPPORTED_OS = Map.of(
            "oracle linux", new int[] {7, 9},
            "red hat enterprise linux", new int[] {7, 9},
            "rhel", new int[] {7, 9},
            "windows server", new int[] {2016, 2022});

    private OracleRmanUtils() {
    }

    /**
     * The first RMAN error of the output, else its first ORA error, else null. RMAN prints the
     * errors from the outermost down, so the first line names what failed.
     */
    public static String getErrorReason(String output) {
        if (output == null) {
            return null;
        }
        String oraError = null;
        Matcher m = ERROR_LINE.matcher(output);
        while (m.find()) {
            String line = m.group(1).trim();
            if (line.startsWith("RMAN-") && !line.startsWith("RMAN-00569") && !line.startsWith("RMAN-00571")) {
                return line;
            }
            if (oraError == null && line.startsWith("ORA-")) {
                oraError = line;
            }
        }
        return oraError;
    }

    public static boolean isBackupArchiveLogFailedReason(String reason) {
        for (String error : ARCHIVE_LOG_ERRORS) {
            if (reason.contains(error)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportedOs(String osName) {
        return range(osName) != null;
    }

    public static boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
        int[] range = range(osName);
        Integer major = major(osVersion);
        return range != null && major != null && major > range[1];
    }

    public static boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
        int[] range = range(osName);
        Integer major = major(osVersion);
        return range != null && major != null && major < range[0];
    }

    private static int[] range(String osName) {
        if (osName == null) {
            return null;
        }
        String name = osName.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, int[]> e : SUPPORTED_OS.entrySet()) {
            if (name.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The leading number of a version such as "8.6" or "2019". */
    private static Integer major(String osVersion) {
        if (osVersion == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\d+").matcher(osVersion);
        return m.find() ? Integer.valueOf(m.group()) : null;
    }
}
