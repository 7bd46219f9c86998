package com.company.product.utils;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalTime;

/**
 * Helpers for dates and time zones, on Joda-Time.
 */
public final class DatetimeUtils {

	private DatetimeUtils() {
	}

	/**
	 * The last millisecond of a day.
	 */
	public static final LocalTime END_OF_DAY = new LocalTime(23, 59, 59, 999);

	private static final int MINUTES_PER_DAY = 24 * 60;

	public static DateTime getCurrentDatetime() {
		return new DateTime();
	}

	/**
	 * The current time in the zone of the id.
	 */
	public static DateTime getCurrentDatetimeInTz(String timezone) {
		return new DateTime(toDateTimeZone(timezone));
	}

	public static DateTime getCurrentDatetimeInTz(DateTimeZone timezone) {
		return new DateTime(timezone);
	}

	/**
	 * The current time in the pattern.
	 */
	public static String getCurrentDatetimeStr(String pattern) {
		return getCurrentDatetime().toString(pattern);
	}

	/**
	 * The zone of this host.
	 */
	public static DateTimeZone getDefaultTimezone() {
		return toDateTimeZone(TimeZoneIds.normalize(TimeZone.getDefault().getID()));
	}

	/**
	 * The zone of the id; null or an unknown id gives the zone of this host.
	 */
	public static DateTimeZone toDateTimeZone(String timezone) {
		if (timezone == null) {
			return DateTimeZone.getDefault();
		}
		try {
			// ZoneId rejects an unknown id, where TimeZone would silently give GMT
			return DateTimeZone.forTimeZone(TimeZone.getTimeZone(ZoneId.of(TimeZoneIds.normalize(timezone))));
		} catch (DateTimeException | IllegalArgumentException e) {
			return DateTimeZone.getDefault();
		}
	}

	/**
	 * The same instant seen in the zone of the id.
	 */
	public static DateTime toTimezone(DateTime dateTime, String timezone) {
		return dateTime == null ? null : dateTime.withZone(toDateTimeZone(timezone));
	}

	/**
	 * The same local date and time in another zone, so a different instant.
	 */
	public static DateTime changeTimezone(DateTime dateTime, DateTimeZone timezone) {
		return dateTime == null ? null : dateTime.withZoneRetainFields(timezone);
	}

	/**
	 * The zone of a client that is the given milliseconds ahead of UTC.
	 */
	public static DateTimeZone generateDateTimeZone(Integer offsetToUtcMs) {
		return offsetToUtcMs == null ? DateTimeZone.UTC : DateTimeZone.forOffsetMillis(offsetToUtcMs);
	}

	/**
	 * The whole days from the first instant to the second.
	 */
	public static long getDateDifferenceDays(long fromMillis, long toMillis) {
		return Days.daysBetween(new DateTime(fromMillis).withTimeAtStartOfDay(), new DateTime(toMillis).withTimeAtStartOfDay()).getDays();
	}

	/**
	 * The time of the date, as HH:mm:ss.
	 */
	public static String getTimeFromDate(Date date) {
		return date == null ? null : new DateTime(date).toString("HH:mm:ss");
	}

	public static boolean isSameDay(DateTime one, DateTime two) {
		if (one == null || two == null) {
			return false;
		}
		return one.toLocalDate().equals(two.withZone(one.getZone()).toLocalDate());
	}

	/**
	 * The last millisecond of the day of the date, in its zone.
	 */
	public static DateTime toEndOfDay(DateTime dateTime) {
		return dateTime == null ? null : dateTime.withTime(END_OF_DAY);
	}

	public static int toMinutes(int days) {
		return days * MINUTES_PER_DAY;
	}

	/**
	 * The whole days in the minutes.
	 */
	public static int toDays(int minutes) {
		return minutes / MINUTES_PER_DAY;
	}
}
