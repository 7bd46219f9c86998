/*
 * Validates and normalizes a retention period stored as a count of hours, together with a flag
 * saying whether hours or days were chosen, and formats a remaining time for display. Hour mode
 * allows 1 to 24, and day mode allows whole days from 24 to 120 hours. Each resolve overload
 * returns the first valid candidate, or 24 if none is valid.
 */
package com.company.product.services.multitenancy.util;

public final class LicenseAllocationRetentionUtils {
    public static final int DEFAULT_RETENTION_HOURS = 24;

    private static final int HOURS_PER_DAY = 24;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int MINUTES_PER_DAY = HOURS_PER_DAY * MINUTES_PER_HOUR;
    private static final int MAX_RETENTION_HOURS = HOURS_PER_DAY;
    private static final int MAX_RETENTION_DAYS = 5;
    private static final int MAX_RETENTION_DAYS_IN_HOURS = MAX_RETENTION_DAYS * HOURS_PER_DAY;

    private LicenseAllocationRetentionUtils() {
    }

    /**
     * In day mode, 48 passes, 36 fails the multiple-of-24 test and 144 exceeds the five-day limit;
     * in hour mode, 0 and 25 both fail.
     */
    public static boolean isValid(int retentionHours, boolean retentionUnitIsDays) {
        if (retentionUnitIsDays) {
            return retentionHours >= HOURS_PER_DAY
                    && retentionHours <= MAX_RETENTION_DAYS_IN_HOURS
                    && retentionHours % HOURS_PER_DAY == 0;
        }
        return retentionHours >= 1 && retentionHours <= MAX_RETENTION_HOURS;
    }

    public static int resolve(Integer retentionHours, Boolean retentionUnitIsDays) {
        if (retentionHours != null && retentionUnitIsDays != null && isValid(retentionHours, retentionUnitIsDays)) {
            return retentionHours;
        }
        return DEFAULT_RETENTION_HOURS;
    }

    /**
     * Falls back to the desired pair when the current pair is incomplete or invalid, and to the
     * default when both pairs are.
     */
    public static int resolve(
            Integer retentionHours,
            Boolean retentionUnitIsDays,
            Integer desiredRetentionHours,
            Boolean desiredRetentionUnitIsDays
    ) {
        if (retentionHours != null && retentionUnitIsDays != null && isValid(retentionHours, retentionUnitIsDays)) {
            return retentionHours;
        }
        return resolve(desiredRetentionHours, desiredRetentionUnitIsDays);
    }

    /**
     * Resolves a retentionHours value without a known unit. Both hours (1-24) and whole-day (24-120)
     * values are accepted; anything else falls back to the default.
     */
    public static int resolve(Integer retentionHours) {
        boolean canonical = retentionHours != null
                && (isValid(retentionHours, false) || isValid(retentionHours, true));
        if (canonical) {
            return retentionHours;
        }
        return DEFAULT_RETENTION_HOURS;
    }

    /**
     * Partial hours round up, and inputs below one minute count as one: 0 gives "1 hour", 90 gives
     * "2 hours", 1440 gives "1 day", and 1441 rounds up to 25 hours, giving "1 day 1 hour".
     */
    public static String formatRemainingTime(long remainingMinutes) {
        long effectiveMinutes = Math.max(1L, remainingMinutes);
        long remainingHours = (long) Math.ceil(effectiveMinutes / (double) MINUTES_PER_HOUR);

        if (effectiveMinutes < MINUTES_PER_DAY) {
            return formatTimePart(remainingHours, "hour");
        }

        long days = remainingHours / HOURS_PER_DAY;
        long hours = remainingHours % HOURS_PER_DAY;
        if (hours <= 0L) {
            return formatTimePart(days, "day");
        }

        return formatTimePart(days, "day") + " " + formatTimePart(hours, "hour");
    }

    private static String formatTimePart(long value, String unit) {
        return value + " " + unit + (value == 1L ? "" : "s");
    }
}
