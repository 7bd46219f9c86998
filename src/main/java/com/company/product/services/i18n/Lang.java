package com.company.product.services.i18n;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.i18n.keys.LangKey;
import com.company.product.services.i18n.keys.PrettyDate;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.joda.time.DateTime;

/**
 * Renders the product's messages from the resource bundles by key, in the current language or in English. A key that no bundle holds is
 * rendered as the key itself.
 */
public final class Lang {

	/**
	 * Formats a message text with its arguments for a locale.
	 */
	@FunctionalInterface
	public interface MessageFormatStrategy {
		String format(Locale locale, String value, Object[] arguments);
	}

	static final String BUNDLE = "i18n/messages";

	private static volatile MessageFormatStrategy messageFormatStrategy = (locale, value, arguments) -> new MessageFormat(value, locale).format(arguments);

	private static volatile Locale locale = Locale.getDefault();

	private Lang() {
	}

	public static void setMessageFormatStrategy(MessageFormatStrategy strategy) {
		messageFormatStrategy = strategy;
	}

	/**
	 * The locale of the current language.
	 */
	public static Locale getLocale() {
		return locale;
	}

	/**
	 * The message of the key in the current language, with the arguments put in.
	 */
	public static String get(String key, Object... arguments) {
		return render(BUNDLE, locale, key, I18nKeyUtils.processArguments(arguments, false));
	}

	/**
	 * The message of the key in English, with the arguments put in.
	 */
	public static String getEnglish(String key, Object... arguments) {
		return render(BUNDLE, Locale.ENGLISH, key, I18nKeyUtils.processArguments(arguments, true));
	}

	/**
	 * A key to be rendered later, when it is shown.
	 */
	public static I18nKey toKey(String key, Object... arguments) {
		return new LangKey(key, arguments);
	}

	/**
	 * The value in the current language: a key rendered, anything else as its string form.
	 */
	public static String getString(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof I18nKey ? ((I18nKey) value).toLocalizedString() : value.toString();
	}

	/**
	 * The value rendered in lower case, in both languages.
	 */
	public static I18nKey lowercase(Object value) {
		I18nKey key = value instanceof I18nKey ? (I18nKey) value : toKey(String.valueOf(value));
		return new I18nKey() {
			@Override
			public String key() {
				return key.key();
			}

			@Override
			public Object[] arguments() {
				return key.arguments();
			}

			@Override
			public String toLocalizedString() {
				return key.toLocalizedString().toLowerCase(locale);
			}

			@Override
			public String toEnglishString() {
				return key.toEnglishString().toLowerCase(Locale.ENGLISH);
			}

			@Override
			public String toString() {
				return toLocalizedString();
			}
		};
	}

	/**
	 * A date shown with the first pattern in the current language and the second in English.
	 */
	public static PrettyDate prettyDate(DateTime date, String format, String formatEnglish) {
		return new PrettyDate(date, format, formatEnglish);
	}

	static String render(String bundleName, Locale locale, String key, Object[] arguments) {
		if (key == null) {
			return null;
		}
		String value;
		try {
			value = ResourceBundle.getBundle(bundleName, locale).getString(key);
		} catch (MissingResourceException e) {
			value = key;
		}
		if (arguments == null || arguments.length == 0) {
			return value;
		}
		return messageFormatStrategy.format(locale, value, arguments);
	}
}
