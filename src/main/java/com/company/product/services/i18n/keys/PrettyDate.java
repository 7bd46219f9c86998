package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A date shown with one pattern in the current language and another in English.
 */
public class PrettyDate implements I18nKey {

	private final DateTime date;
	private final String format;
	private final String formatEnglish;

	public PrettyDate(DateTime date, String format, String formatEnglish) {
		this.date = date;
		this.format = format;
		this.formatEnglish = formatEnglish;
	}

	@Override
	public String key() {
		return format;
	}

	@Override
	public Object[] arguments() {
		return new Object[] { date };
	}

	@Override
	public String toLocalizedString() {
		return date == null ? "" : DateTimeFormat.forPattern(format).withLocale(Lang.getLocale()).print(date);
	}

	@Override
	public String toEnglishString() {
		return date == null ? "" : DateTimeFormat.forPattern(formatEnglish).withLocale(Locale.ENGLISH).print(date);
	}

	@Override
	public String toString() {
		return toLocalizedString();
	}
}
