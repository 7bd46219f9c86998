package com.company.product.utils;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.utils.serialization.SerializationUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

/**
 * Renders values for people: sizes, speeds, durations, dates, booleans.
 */
public final class RenderingUtils {

	private static final String[] BYTE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
	private static final String[] BIT_SPEED_UNITS = { "bit/s", "Kbit/s", "Mbit/s", "Gbit/s", "Tbit/s" };

	private RenderingUtils() {
	}

	/**
	 * The size in the largest binary unit that keeps it at 1 or more, with one decimal: "1.5 GB".
	 */
	public static String prettyBytes(Long bytes) {
		if (bytes == null) {
			return Lang.get("common.na");
		}
		return scale(bytes, 1024, BYTE_UNITS, null);
	}

	/**
	 * The size as {@link #prettyBytes(Long)}, with the number symbols given, or those of the current language for null.
	 */
	public static String prettyBytes(DecimalFormatSymbols symbols, Long bytes) {
		if (bytes == null) {
			return Lang.get("common.na");
		}
		return scale(bytes, 1024, BYTE_UNITS, symbols);
	}

	/**
	 * The size as {@link #prettyBytes(DecimalFormatSymbols, Long)}. The locale, when given and the symbols are not, picks the number
	 * symbols; a null locale stands for the current language. Callers that run before the languages are loaded pass both.
	 */
	public static String prettyBytes(Locale locale, Long bytes, DecimalFormatSymbols symbols) {
		if (bytes == null) {
			return Lang.get("common.na");
		}
		DecimalFormatSymbols used = symbols != null ? symbols : locale != null ? DecimalFormatSymbols.getInstance(locale) : null;
		return scale(bytes, 1024, BYTE_UNITS, used);
	}

	/**
	 * The speed of the bytes per second, as bits per second in the largest decimal unit that keeps it at 1 or more: "80.0 Mbit/s". Null
	 * symbols stand for those of the current language.
	 */
	public static String prettySpeedToBiPSFromBytePS(DecimalFormatSymbols symbols, Long bytesPerSecond) {
		if (bytesPerSecond == null) {
			return Lang.get("common.na");
		}
		return scale(bytesPerSecond * 8, 1000, BIT_SPEED_UNITS, symbols);
	}

	/**
	 * The speed as {@link #prettySpeedToBiPSFromBytePS}, with English number symbols.
	 */
	public static String prettySpeedToBiPSFromBytePSEn(DecimalFormatSymbols symbols, Long bytesPerSecond) {
		if (bytesPerSecond == null) {
			return "N/A";
		}
		return scale(bytesPerSecond * 8, 1000, BIT_SPEED_UNITS, symbols == null ? DecimalFormatSymbols.getInstance(Locale.ENGLISH) : symbols);
	}

	private static String scale(double value, int base, String[] units, DecimalFormatSymbols symbols) {
		int unit = 0;
		while (Math.abs(value) >= base && unit < units.length - 1) {
			value /= base;
			unit++;
		}
		DecimalFormat format = new DecimalFormat("0.0", symbols == null ? DecimalFormatSymbols.getInstance(Lang.getLocale()) : symbols);
		return format.format(value) + " " + units[unit];
	}

	/**
	 * The part as a percentage of the total: "42%".
	 */
	public static String percentToStr(Long part, Long total) {
		if (part == null || total == null || total <= 0) {
			return Lang.get("common.na");
		}
		return Math.round(part * 100.0 / total) + "%";
	}

	/**
	 * The percentage points with one decimal: "12.5%".
	 */
	public static String percentPointsToStr(Double percentPoints) {
		if (percentPoints == null) {
			return Lang.get("common.na");
		}
		return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Lang.getLocale())).format(percentPoints) + "%";
	}

	/**
	 * The day of the date relative to today: "today", "yesterday" or "N days ago", on rendering.
	 */
	public static I18nKey dateStrShortRelated(DateTime date) {
		int days = Days.daysBetween(date.withZone(DateTimeZone.getDefault()).toLocalDate(), new DateTime().toLocalDate()).getDays();
		if (days == 0) {
			return Lang.toKey("common.today");
		}
		if (days == 1) {
			return Lang.toKey("common.yesterday");
		}
		return Lang.toKey("common.days.ago", days);
	}

	/**
	 * The percentage, rounded: "42%".
	 */
	public static String percentToStr(Number percent) {
		return percent == null ? Lang.get("common.na") : Math.round(percent.doubleValue()) + "%";
	}

	/**
	 * The date in the pattern, in the current language. A null date stands for now.
	 */
	public static String prettyDate(DateTime date, String pattern) {
		return DateTimeFormat.forPattern(pattern).withLocale(Lang.getLocale()).print(date == null ? new DateTime() : date);
	}

	/**
	 * The date in the pattern, in English. A null date stands for now.
	 */
	public static String prettyDateEn(DateTime date, String pattern) {
		return DateTimeFormat.forPattern(pattern).withLocale(Locale.ENGLISH).print(date == null ? new DateTime() : date);
	}

	/**
	 * "Yes" or "No" in the current language, on rendering.
	 */
	public static I18nKey prettyBoolean(boolean value) {
		return Lang.toKey(value ? "common.yes" : "common.no");
	}

	public static String prettyBooleanEnglish(boolean value) {
		return Lang.getEnglish(value ? "common.yes" : "common.no");
	}

	/**
	 * The value, or "N/A" when it is null or empty.
	 */
	public static Object prettyEmpty(Object value) {
		if (value == null || value.toString().isEmpty()) {
			return Lang.toKey("common.na");
		}
		return value;
	}

	/**
	 * The text, or "N/A" in the current language when it is null or empty.
	 */
	public static String prettyEmpty(String value) {
		if (value == null || value.isEmpty()) {
			return Lang.get("common.na");
		}
		return value;
	}

	/**
	 * The seconds as hours, minutes and seconds, rounded to the two largest units: "1 h 20 min".
	 */
	public static I18nKey prettySeconds(Integer seconds) {
		return duration(seconds == null ? 0 : seconds.longValue() * 1000, false);
	}

	/**
	 * The seconds from the first date to the second, rendered as {@link #prettySeconds(Integer)}.
	 */
	public static I18nKey prettySeconds(DateTime from, DateTime to) {
		return duration(to.getMillis() - from.getMillis(), false);
	}

	/**
	 * The seconds as hours, minutes and seconds, all of them: "1 h 20 min 5 s".
	 */
	public static I18nKey prettySecondsExact(long seconds) {
		return duration(seconds * 1000, true);
	}

	public static I18nKey prettyMilliseconds(long milliseconds) {
		return duration(milliseconds, false);
	}

	public static I18nKey prettyDuration(long milliseconds) {
		return duration(milliseconds, true);
	}

	private static I18nKey duration(long milliseconds, boolean exact) {
		long totalSeconds = Math.max(0, milliseconds / 1000);
		long days = totalSeconds / 86400;
		long hours = totalSeconds % 86400 / 3600;
		long minutes = totalSeconds % 3600 / 60;
		long seconds = totalSeconds % 60;
		if (days > 0) {
			return exact ? Lang.toKey("common.duration.dhms", days, hours, minutes, seconds) : Lang.toKey("common.duration.dh", days, hours);
		}
		if (hours > 0) {
			return exact ? Lang.toKey("common.duration.hms", hours, minutes, seconds) : Lang.toKey("common.duration.hm", hours, minutes);
		}
		if (minutes > 0) {
			return Lang.toKey("common.duration.ms", minutes, seconds);
		}
		return Lang.toKey("common.duration.s", seconds);
	}

	/**
	 * The milliseconds from the first date to the second, or null when either is missing.
	 */
	public static Long msRelative(DateTime from, DateTime to) {
		if (from == null || to == null) {
			return null;
		}
		return to.getMillis() - from.getMillis();
	}

	/**
	 * The text cut to at most maxLength characters, ending in "..." when cut.
	 */
	public static String ellipsis(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - 3)) + "...";
	}

	/**
	 * The text with the characters that file names cannot hold replaced.
	 */
	public static String renderFilename(String name, String replacement) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement);
	}

	/**
	 * The object as JSON.
	 */
	public static String serialize(Object object) {
		return SerializationUtils.getSharedGsonInstance().toJson(object);
	}
}
