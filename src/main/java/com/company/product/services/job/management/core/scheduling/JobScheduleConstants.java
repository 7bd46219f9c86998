package com.company.product.services.job.management.core.scheduling;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class JobScheduleConstants {

    private JobScheduleConstants() {
    }

    /**
     * Which savepoints of a schedule's runs are kept apart from the job's own retention.
     */
    public enum ScheduleRetentionType {
        PERIODIC,
        WEEKLY,
        MONTHLY,
        YEARLY,
        RUN_AFTER_JOB
    }

    /**
     * The unit of a schedule's custom retention count.
     */
    public enum CustomKeepSavepointType {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    /**
     * The retention types whose schedules have a next run of their own; a run after another job has
     * none.
     */
    public static final Set<ScheduleRetentionType> HAVE_NEXT_RUN_SCHEDULE_RETENTION = Collections.unmodifiableSet(EnumSet.of(
            ScheduleRetentionType.PERIODIC, ScheduleRetentionType.WEEKLY, ScheduleRetentionType.MONTHLY, ScheduleRetentionType.YEARLY));

    /**
     * When schedules of a job fall due at once, the one of the higher priority runs: yearly before
     * monthly before weekly before periodic before a run after another job.
     */
    public static final Map<ScheduleRetentionType, Integer> SCHEDULE_RETENTION_TYPE_PRIORITY;

    static {
        Map<ScheduleRetentionType, Integer> priority = new EnumMap<>(ScheduleRetentionType.class);
        priority.put(ScheduleRetentionType.YEARLY, 4);
        priority.put(ScheduleRetentionType.MONTHLY, 3);
        priority.put(ScheduleRetentionType.WEEKLY, 2);
        priority.put(ScheduleRetentionType.PERIODIC, 1);
        priority.put(ScheduleRetentionType.RUN_AFTER_JOB, 0);
        SCHEDULE_RETENTION_TYPE_PRIORITY = Collections.unmodifiableMap(priority);
    }
}
