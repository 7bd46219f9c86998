package com.company.product.services.util.schedule.model;

import org.joda.time.DateTime;

/**
 * What a schedule does when it fires. The deadline is the end of the schedule's window, or null
 * when the schedule has none.
 */
public interface ScheduleCallback {

    void execute(DateTime deadline);

    /**
     * Told each time the next run of the schedule is worked out, null when it has none.
     */
    default void onNextRunDateDetermined(DateTime nextRunTz) {
    }
}
