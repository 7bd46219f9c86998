/*
 * Holds default values for full backup settings and picks a default day of week from the days that
 * enabled job schedules run on. resolveEnabledDaysMask ORs the day bit sets of the enabled
 * schedules into one mask. resolveDefaultDayOfWeek reads that mask and keeps the preferred day
 * whenever it is allowed.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.util.Collection;

public final class FullBackupSettingsDefaults {
    public static final int DEFAULT_EVERY_JOB_RUNS = 5;
    public static final int DEFAULT_DAY_OF_MONTH = 1;
    public static final int PREFERRED_DAY_OF_WEEK = 5;

    private FullBackupSettingsDefaults() {
    }

    /**
     * Null input and a combined mask of zero both give null. Example: enabled schedules with masks
     * 1 and 4 give 5, while disabled entries or entries with a null on value add nothing.
     */
    public static Integer resolveEnabledDaysMask(Collection<JobScheduleProperties> jobSchedules) {
        if (jobSchedules == null) {
            return null;
        }

        int mask = 0;

        for (JobScheduleProperties jobSchedule : jobSchedules) {
            if (jobSchedule == null || !Boolean.TRUE.equals(jobSchedule.getEnabled()) || jobSchedule.getOn() == null) {
                continue;
            }

            mask |= jobSchedule.getOn();
        }

        return mask == 0 ? null : mask;
    }

    /**
     * Falls back to the lowest day number from 1 to 7 whose bit is set, and returns the preferred
     * day again if no such bit is found.
     */
    public static int resolveDefaultDayOfWeek(Integer enabledDaysMask) {
        if (enabledDaysMask == null || isEnabled(enabledDaysMask, PREFERRED_DAY_OF_WEEK)) {
            return PREFERRED_DAY_OF_WEEK;
        }

        for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {
            if (isEnabled(enabledDaysMask, dayOfWeek)) {
                return dayOfWeek;
            }
        }

        return PREFERRED_DAY_OF_WEEK;
    }

    private static boolean isEnabled(int enabledDaysMask, int dayOfWeek) {
        // Day numbers are 1-based positions in the DAY_MASK enum order, so dayOfWeek must lie
        // between 1 and the number of DAY_MASK constants.
        int dayMask = ScheduleConstants.DAY_MASK.values()[dayOfWeek - 1].getValue();
        return (enabledDaysMask & dayMask) != 0;
    }
}
