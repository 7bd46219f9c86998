package com.company.product.services.util.schedule.util;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.TimeZoneIds;

import java.sql.Time;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Helpers for schedules: their text form, limits and time zones.
 * <p>
 * A daily schedule is stored as text in the form "start|end|on|timezone", e.g.
 * "22:00:00|06:00:00|31|Europe/Berlin": start and end times of day (end may be empty), the
 * weekday mask and the time zone id (may be empty for the server's zone).
 */
public final class ScheduleUtils {

    private static final String SEPARATOR = "|";

    private ScheduleUtils() {
    }

    public static String toDailyScheduleString(Schedule schedule) {
        if (schedule == null) {
            return null;
        }
        return StringUtils.defaultString(schedule.getStartTime() == null ? null : schedule.getStartTime().toString()) + SEPARATOR
            + StringUtils.defaultString(schedule.getEndTime() == null ? null : schedule.getEndTime().toString()) + SEPARATOR
            + (schedule.getOn() == null ? ScheduleConstants.ALL_DAYS : schedule.getOn()) + SEPARATOR
            + StringUtils.defaultString(schedule.getTimezone());
    }

    /**
     * The daily schedule a text made by toDailyScheduleString stands for; null for an empty text.
     */
    public static Schedule fromDailyScheduleString(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String[] parts = StringUtils.splitPreserveAllTokens(text.trim(), SEPARATOR);
        Time start = parts.length > 0 ? parseTime(parts[0]) : null;
        Time end = parts.length > 1 ? parseTime(parts[1]) : null;
        Integer on = parts.length > 2 && StringUtils.isNotBlank(parts[2]) ? Integer.valueOf(parts[2].trim()) : ScheduleConstants.ALL_DAYS;
        String timezone = parts.length > 3 && StringUtils.isNotBlank(parts[3]) ? parts[3].trim() : null;
        return Schedule.createDaily(null, null, start, end, timezone, on, null);
    }

    /**
     * The daily schedule text with its time zone id in the current form (legacy ids such as
     * "US/Pacific" become region ids); text that is not a daily schedule comes back unchanged.
     */
    public static String normalizeDailyScheduleString(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        String[] parts = StringUtils.splitPreserveAllTokens(text.trim(), SEPARATOR);
        if (parts.length < 4 || StringUtils.isBlank(parts[3])) {
            return text;
        }
        String normalized = TimeZoneIds.normalize(parts[3].trim());
        if (normalized.equals(parts[3])) {
            return text;
        }
        parts[3] = normalized;
        return String.join(SEPARATOR, parts);
    }

    /**
     * The schedule the UI sends as a filter value; it uses the same text form as a stored daily
     * schedule.
     */
    public static Schedule fromUiScheduleString(String text) {
        return fromDailyScheduleString(text);
    }

    private static Time parseTime(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return Time.valueOf(java.time.LocalTime.parse(value.trim()));
    }

    /**
     * Whether now falls on one of the schedule's weekdays and within its start and end times (a
     * window that ends before it starts runs over midnight).
     */
    public static boolean isOnSchedule(Schedule schedule) {
        DateTime now = DateTime.now(DateTimeZone.forID(schedule.resolveTimezone()));
        int on = schedule.getOn() == null ? ScheduleConstants.ALL_DAYS : schedule.getOn();
        LocalTime time = now.toLocalTime();
        LocalTime start = schedule.getStartTime() == null ? null : LocalTime.fromDateFields(schedule.getStartTime());
        LocalTime end = schedule.getEndTime() == null ? null : LocalTime.fromDateFields(schedule.getEndTime());
        if (start == null || end == null) {
            return (on & ScheduleConstants.DAY_MASK.of(now.getDayOfWeek())) != 0 && (start == null || !time.isBefore(start))
                && (end == null || time.isBefore(end));
        }
        if (!end.isBefore(start)) {
            return (on & ScheduleConstants.DAY_MASK.of(now.getDayOfWeek())) != 0 && !time.isBefore(start) && time.isBefore(end);
        }
        // over midnight: the part after midnight belongs to the day before
        if (!time.isBefore(start)) {
            return (on & ScheduleConstants.DAY_MASK.of(now.getDayOfWeek())) != 0;
        }
        return time.isBefore(end) && (on & ScheduleConstants.DAY_MASK.of(now.minusDays(1).getDayOfWeek())) != 0;
    }

    /**
     * The largest "every" a periodic schedule accepts for the unit: up to a day in seconds,
     * minutes or hours, up to a year in days.
     */
    public static int maxEveryFor(EveryType everyType) {
        switch (everyType) {
            case SECOND:
                return 86400;
            case MINUTE:
                return 1440;
            case HOUR:
                return 24;
            case DAY:
                return 365;
            case WEEK:
                return 52;
            case MONTH:
                return 12;
            default:
                throw new IllegalArgumentException("Unsupported every type: " + everyType);
        }
    }

    /**
     * The largest recurrence (every so many days, weeks, months or years) for the schedule type.
     */
    public static int maxRecurrenceFor(ScheduleType scheduleType) {
        if (scheduleType == null) {
            return 1;
        }
        switch (scheduleType) {
            case DAILY:
                return 365;
            case WEEKLY:
                return 52;
            case MONTHLY:
                return 12;
            case YEARLY:
                return 10;
            default:
                return 1;
        }
    }

    public static String resolveTimezone(ScheduleType type, String timezone) {
        if (type != null && type != ScheduleType.NONE && type != ScheduleType.TRIGGER && StringUtils.isNotBlank(timezone)) {
            try {
                return DateTimeZone.forID(timezone.trim()).getID();
            } catch (IllegalArgumentException e) {
                // unknown zone: the server's is used
            }
        }
        return DateTimeZone.getDefault().getID();
    }

    /**
     * A disabled schedule has no calendar, so it is shown in the server's zone.
     */
    public static String resolveTimezone(Boolean enabled, ScheduleType type, String timezone) {
        return Boolean.TRUE.equals(enabled) ? resolveTimezone(type, timezone) : DateTimeZone.getDefault().getID();
    }
}
