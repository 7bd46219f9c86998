/*
 * Computes the start times of a schedule's runs for a time window. Before the window it also looks
 * back far enough to catch runs that start earlier but, given runMillis as the run length, are
 * still going at fromDate. The look-back only happens when fromDate lies after the current time,
 * and both lookups go through the calculation service in the schedule's own time zone.
 */
package com.company.product.services.calendar.core;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class CalendarScheduleUtils {

    private CalendarScheduleUtils() {
    }

    public static List<DateTime> getRunDateTimes(ScheduleCalculationService scheduleCalculationService,
                                                 Schedule schedule, DateTime fromDate, DateTime toDate, long runMillis,
                                                 ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Clamps the look-back start: with fromDate in the past, earliestRun equals fromDate, so
        // runsFrom is raised to fromDate and the look-back is skipped. Example: now 10:00,
        // fromDate 12:00, runMillis one hour gives runsFrom 11:00.
        DateTime earliestRun = now.isBefore(fromDate) ? now : fromDate;

        DateTime runsFrom = fromDate.minus(runMillis);
        if (runsFrom.isBefore(earliestRun)) {
            runsFrom = earliestRun;
        }
        DateTimeZone tz = DatetimeUtils.toDateTimeZone(schedule.resolveTimezone());
        List<DateTime> result = new ArrayList<>();
        // Also skipped when runMillis is zero or negative, because runsFrom is then not before
        // fromDate.
        if (runsFrom.isBefore(fromDate)) {
            List<DateTime> runDates = scheduleCalculationService.getRunDateTimes(schedule,
                runsFrom.withZone(tz), fromDate.withZone(tz), firstDayOfWeek);
            for (DateTime runDate : runDates) {
                // Keeps only runs whose end lies strictly after fromDate. Example: with a one-hour
                // run, a run at 11:30 ends 12:30 and is kept, while a run at 11:00 ends exactly
                // 12:00 and is dropped.
                if (!runDate.plus(runMillis).isAfter(fromDate)) {
                    continue;
                }
                result.add(runDate);
            }
        }
        // Look-back runs come first in the list, followed by the runs from fromDate to toDate.
        result.addAll(scheduleCalculationService.getRunDateTimes(schedule, fromDate.withZone(tz), toDate.withZone(tz), firstDayOfWeek));
        return result;
    }
}
