package com.company.product.utils;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LocaleResolver;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The date and time patterns of the configured system formats, taken from the {@link LocaleResolver} once it is set. Inside a
 * {@link MachineReadableDatesScope}, the patterns are fixed, sortable ones instead.
 */
public final class LocaleUtils {

	private static final String MACHINE_DATE = "yyyy-MM-dd";
	private static final String MACHINE_TIME = "HH:mm:ss";
	private static final String MACHINE_TIMESTAMP = MACHINE_DATE + " " + MACHINE_TIME;
	private static final String MACHINE_TIMESTAMP_ZONE = MACHINE_TIMESTAMP + " ZZ";

	private static volatile LocaleResolver localeResolver;

	private static final ThreadLocal<Boolean> MACHINE_READABLE = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private LocaleUtils() {
	}

	/**
	 * While open, the patterns of this thread are machine readable, when asked so; closing restores the patterns that held before.
	 */
	public static final class MachineReadableDatesScope implements AutoCloseable {

		private final boolean previous;

		private MachineReadableDatesScope(boolean previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			MACHINE_READABLE.set(previous);
		}
	}

	public static MachineReadableDatesScope machineReadableDates(boolean enabled) {
		MachineReadableDatesScope scope = new MachineReadableDatesScope(MACHINE_READABLE.get());
		MACHINE_READABLE.set(enabled);
		return scope;
	}

	public static void setLocaleResolver(LocaleResolver resolver) {
		localeResolver = resolver;
	}

	public static boolean isLocaleJapanese() {
		return Locale.JAPANESE.getLanguage().equals(Lang.getLocale().getLanguage());
	}

	/**
	 * Whether long dates take the Japanese year, month and day suffixes: in Japanese, outside machine readable dates.
	 */
	public static boolean isJapaneseDateSuffixes() {
		return isLocaleJapanese() && !MACHINE_READABLE.get();
	}

	/**
	 * The date in the pattern, in English.
	 */
	public static String toStringEnglish(DateTime dateTime, String pattern) {
		return DateTimeFormat.forPattern(pattern).withLocale(Locale.ENGLISH).print(dateTime);
	}

	private static boolean useResolver() {
		return localeResolver != null && !MACHINE_READABLE.get();
	}

	public static String getTimestampFormat1() {
		return useResolver() ? localeResolver.getTimestampFormat1() : MACHINE_TIMESTAMP;
	}

	public static String getTimestampFormat2() {
		return useResolver() ? localeResolver.getTimestampFormat2() : MACHINE_DATE;
	}

	public static String getTimestampFormat3() {
		return useResolver() ? localeResolver.getTimestampFormat3() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat3En() {
		return useResolver() ? localeResolver.getTimestampFormat3En() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat4() {
		return useResolver() ? localeResolver.getTimestampFormat4() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat4En() {
		return useResolver() ? localeResolver.getTimestampFormat4En() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat5() {
		return useResolver() ? localeResolver.getTimestampFormat5() : MACHINE_TIMESTAMP;
	}

	public static String getTimestampFormat6() {
		return useResolver() ? localeResolver.getTimestampFormat6() : MACHINE_TIMESTAMP;
	}

	public static String getTimestampFormat7() {
		return useResolver() ? localeResolver.getTimestampFormat7() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat7En() {
		return useResolver() ? localeResolver.getTimestampFormat7En() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat8() {
		return useResolver() ? localeResolver.getTimestampFormat8() : MACHINE_DATE;
	}

	public static String getTimestampFormat9() {
		return useResolver() ? localeResolver.getTimestampFormat9() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat10() {
		return useResolver() ? localeResolver.getTimestampFormat10() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getTimestampFormat11() {
		return useResolver() ? localeResolver.getTimestampFormat11() : MACHINE_DATE;
	}

	public static String getTimestampFormat12() {
		return useResolver() ? localeResolver.getTimestampFormat12() : MACHINE_TIMESTAMP_ZONE;
	}

	public static String getLongDateFormat() {
		return useResolver() ? localeResolver.getLongDateFormat() : MACHINE_DATE;
	}

	public static String getShortTimeFormat() {
		return useResolver() ? localeResolver.getShortTimeFormat() : MACHINE_TIME;
	}
}
