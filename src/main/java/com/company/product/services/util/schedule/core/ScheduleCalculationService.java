package com.company.product.services.util.schedule.core;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Months;
import org.joda.time.Period;
import org.springframework.stereotype.Service;

/**
 * Works out when a schedule runs: the next run after a moment, all runs within a period, and
 * whether two schedules run close to each other. Times are computed in the schedule's time zone.
 */
@Service
public class ScheduleCalculationService {

    /**
     * Calendar schedules are searched this many days ahead for their next run.
     */
    static final int MAX_SEARCH_DAYS = 366 * 10;
    /**
     * getRunDateTimes returns at most this many runs.
     */
    static final int MAX_RUNS = 100000;

    /**
     * The first run strictly after now, or null when the schedule has none (NONE or TRIGGER, or a
     * calendar that never matches). Periodic runs are counted from the reference time, or from now
     * without one. The effective date is the earliest possible run.
     */
    public DateTime getNextRunDate(Schedule schedule, DateTime now, DateTime referenceTime) {
        return getNextRunDate(schedule, now, referenceTime, ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY);
    }

    private DateTime getNextRunDate(Schedule schedule, DateTime now, DateTime referenceTime, ScheduleConstants.FIRST_DAY_OF_WEEK fdow) {
        if (schedule == null || schedule.getType() == null || !ScheduleConstants.HAVE_NEXT_RUN.contains(schedule.getType())) {
            return null;
        }
        DateTimeZone tz = DateTimeZone.forID(schedule.resolveTimezone());
        DateTime after = now.withZone(tz);
        if (schedule.getEffectiveDate() != null && schedule.getEffectiveDate().isAfter(after)) {
            after = schedule.getEffectiveDate().withZone(tz).minusMillis(1);
        }
        if (schedule.getType() == ScheduleConstants.ScheduleType.PERIODICALLY) {
            return nextPeriodicRun(schedule, after, referenceTime == null ? now.withZone(tz) : referenceTime.withZone(tz));
        }
        return nextCalendarRun(schedule, after, referenceTime == null ? null : referenceTime.withZone(tz), fdow);
    }

    /**
     * All runs from (inclusive) to (exclusive), in order.
     */
    public List<DateTime> getRunDateTimes(Schedule schedule, DateTime from, DateTime to, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
        List<DateTime> runs = new ArrayList<>();
        DateTime reference = schedule.getReferenceTime() != null ? schedule.getReferenceTime() : from;
        DateTime cursor = from.minusMillis(1);
        while (runs.size() < MAX_RUNS) {
            DateTime next = getNextRunDate(schedule, cursor, reference, firstDayOfWeek);
            if (next == null || !next.isBefore(to)) {
                break;
            }
            runs.add(next);
            cursor = next;
        }
        return runs;
    }

    /**
     * Whether a run of the first schedule falls within the given minutes of a run of the second
     * during the coming week.
     */
    public boolean hasScheduleConflicts(Schedule schedule, Schedule other, int withinMinutes, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
        if (schedule == null || other == null) {
            return false;
        }
        DateTime from = DateTime.now();
        DateTime to = from.plusWeeks(1);
        long window = withinMinutes * 60000L;
        List<DateTime> runs = getRunDateTimes(schedule, from, to, firstDayOfWeek);
        List<DateTime> otherRuns = getRunDateTimes(other, from.minus(window), to.plus(window), firstDayOfWeek);
        for (DateTime run : runs) {
            for (DateTime otherRun : otherRuns) {
                if (Math.abs(run.getMillis() - otherRun.getMillis()) <= window) {
                    return true;
                }
            }
        }
        return false;
    }

    private DateTime nextPeriodicRun(Schedule schedule, DateTime after, DateTime reference) {
        Period period = toPeriod(schedule);
        if (period == null) {
            return null;
        }
        // With a start time the runs are counted from that time of the reference's day, the first
        // run being at it; without one, from the reference, the first run one period later.
        LocalTime start = toLocalTime(schedule.getStartTime());
        DateTime next = start != null ? reference.toLocalDate().toDateTime(start, reference.getZone()) : reference.plus(period);
        long periodMillis = period.toDurationFrom(reference).getMillis();
        if (periodMillis <= 0) {
            return null;
        }
        if (!next.isAfter(after)) {
            if (schedule.getEveryType() == ScheduleConstants.EveryType.MONTH) {
                while (!next.isAfter(after)) {
                    next = next.plus(period);
                }
            } else if (schedule.getEveryType() == ScheduleConstants.EveryType.DAY || schedule.getEveryType() == ScheduleConstants.EveryType.WEEK) {
                int periodDays = period.toStandardDays().getDays();
                int steps = Days.daysBetween(next.toLocalDate(), after.toLocalDate()).getDays() / periodDays;
                next = next.plus(period.multipliedBy(steps));
                while (!next.isAfter(after)) {
                    next = next.plus(period);
                }
            } else {
                long steps = (after.getMillis() - next.getMillis()) / periodMillis + 1;
                next = next.plus(steps * periodMillis);
            }
        }
        return fitIntoWindow(schedule, next);
    }

    private static Period toPeriod(Schedule schedule) {
        int every = schedule.getEvery() == null ? 1 : schedule.getEvery();
        if (schedule.getEveryType() == null || every < 1) {
            return null;
        }
        switch (schedule.getEveryType()) {
            case SECOND:
                return Period.seconds(every);
            case MINUTE:
                return Period.minutes(every);
            case HOUR:
                return Period.hours(every);
            case DAY:
                return Period.days(every);
            case WEEK:
                return Period.weeks(every);
            case MONTH:
                return Period.months(every);
            default:
                return null;
        }
    }

    /**
     * Moves a periodic run that falls outside the schedule's weekdays or its start-end window to
     * the next start of the window.
     */
    private DateTime fitIntoWindow(Schedule schedule, DateTime run) {
        int on = schedule.getOn() == null ? ScheduleConstants.ALL_DAYS : schedule.getOn();
        if (on == 0) {
            return null;
        }
        LocalTime start = toLocalTime(schedule.getStartTime());
        LocalTime end = toLocalTime(schedule.getEndTime());
        if (isAllowed(run, on, start, end)) {
            return run;
        }
        LocalTime windowStart = start == null ? LocalTime.MIDNIGHT : start;
        LocalDate day = run.toLocalDate();
        for (int i = 0; i <= 8; i++) {
            DateTime candidate = day.plusDays(i).toDateTime(windowStart, run.getZone());
            if (candidate.isAfter(run) && (on & ScheduleConstants.DAY_MASK.of(candidate.getDayOfWeek())) != 0) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isAllowed(DateTime run, int on, LocalTime start, LocalTime end) {
        LocalTime time = run.toLocalTime();
        int dayOfWeek = run.getDayOfWeek();
        if (start == null || end == null) {
            return (on & ScheduleConstants.DAY_MASK.of(dayOfWeek)) != 0 && (start == null || !time.isBefore(start));
        }
        if (!end.isBefore(start)) {
            return (on & ScheduleConstants.DAY_MASK.of(dayOfWeek)) != 0 && !time.isBefore(start) && !time.isAfter(end);
        }
        if (!time.isBefore(start)) {
            return (on & ScheduleConstants.DAY_MASK.of(dayOfWeek)) != 0;
        }
        return !time.isAfter(end) && (on & ScheduleConstants.DAY_MASK.of(run.minusDays(1).getDayOfWeek())) != 0;
    }

    private DateTime nextCalendarRun(Schedule schedule, DateTime after, DateTime reference, ScheduleConstants.FIRST_DAY_OF_WEEK fdow) {
        LocalTime start = toLocalTime(schedule.getStartTime());
        if (start == null) {
            start = LocalTime.MIDNIGHT;
        }
        LocalDate anchor = (reference != null ? reference : after).toLocalDate();
        LocalDate day = after.toLocalDate();
        for (int i = 0; i <= MAX_SEARCH_DAYS; i++, day = day.plusDays(1)) {
            if (!matchesDay(schedule, day, anchor, fdow)) {
                continue;
            }
            DateTime candidate = day.toDateTime(start, after.getZone());
            if (candidate.isAfter(after)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean matchesDay(Schedule schedule, LocalDate day, LocalDate anchor, ScheduleConstants.FIRST_DAY_OF_WEEK fdow) {
        int every = schedule.getEvery() == null || schedule.getEvery() < 1 ? 1 : schedule.getEvery();
        int on = schedule.getOn() == null ? ScheduleConstants.ALL_DAYS : schedule.getOn();
        switch (schedule.getType()) {
            case DAILY:
                return (on & ScheduleConstants.DAY_MASK.of(day.getDayOfWeek())) != 0
                    && Math.floorMod(Days.daysBetween(anchor, day).getDays(), every) == 0;
            case WEEKLY:
                return (on & ScheduleConstants.DAY_MASK.of(day.getDayOfWeek())) != 0
                    && Math.floorMod(Days.daysBetween(weekStart(anchor, fdow), weekStart(day, fdow)).getDays() / 7, every) == 0;
            case MONTHLY:
                return Math.floorMod(Months.monthsBetween(anchor.withDayOfMonth(1), day.withDayOfMonth(1)).getMonths(), every) == 0
                    && matchesDayOfMonth(schedule, day);
            case YEARLY:
                return schedule.getMonth() != null && day.getMonthOfYear() == schedule.getMonth()
                    && Math.floorMod(day.getYear() - anchor.getYear(), every) == 0
                    && matchesDayOfMonth(schedule, day);
            default:
                return false;
        }
    }

    private static LocalDate weekStart(LocalDate day, ScheduleConstants.FIRST_DAY_OF_WEEK fdow) {
        int first = fdow == ScheduleConstants.FIRST_DAY_OF_WEEK.SUNDAY ? DateTimeConstants.SUNDAY : DateTimeConstants.MONDAY;
        int back = Math.floorMod(day.getDayOfWeek() - first, 7);
        return day.minusDays(back);
    }

    /**
     * A fixed day of the month (past the month's end means its last day), or the first to fourth
     * or the last of a weekday in the month.
     */
    private static boolean matchesDayOfMonth(Schedule schedule, LocalDate day) {
        MonthlyEveryType monthlyEveryType = schedule.getMonthlyEveryType();
        if (monthlyEveryType == null || monthlyEveryType == MonthlyEveryType.DAY) {
            if (schedule.getDayOfMonth() == null) {
                return false;
            }
            int last = day.dayOfMonth().getMaximumValue();
            return day.getDayOfMonth() == Math.min(schedule.getDayOfMonth(), last);
        }
        if (schedule.getDayOfWeek() == null || day.getDayOfWeek() != schedule.getDayOfWeek()) {
            return false;
        }
        int occurrence = (day.getDayOfMonth() - 1) / 7 + 1;
        switch (monthlyEveryType) {
            case FIRST:
                return occurrence == 1;
            case SECOND:
                return occurrence == 2;
            case THIRD:
                return occurrence == 3;
            case FOURTH:
                return occurrence == 4;
            case LAST:
                return day.plusDays(7).getMonthOfYear() != day.getMonthOfYear();
            default:
                return false;
        }
    }

    private static LocalTime toLocalTime(Time time) {
        return time == null ? null : LocalTime.fromDateFields(time);
    }
}
