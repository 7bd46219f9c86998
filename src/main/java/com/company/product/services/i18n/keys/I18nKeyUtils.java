package com.company.product.services.i18n.keys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Builds {@link I18nKey}s and renders the arguments of messages that may hold them.
 */
public final class I18nKeyUtils {

	private I18nKeyUtils() {
	}

	/**
	 * A key whose text is rendered from another value and then changed, in both languages.
	 */
	private static class DerivedKey implements I18nKey {

		private final Object source;
		private final Function<String, String> change;

		DerivedKey(Object source, Function<String, String> change) {
			this.source = source;
			this.change = change;
		}

		@Override
		public String key() {
			return source instanceof I18nKey ? ((I18nKey) source).key() : String.valueOf(source);
		}

		@Override
		public Object[] arguments() {
			return source instanceof I18nKey ? ((I18nKey) source).arguments() : new Object[0];
		}

		@Override
		public String toLocalizedString() {
			return change.apply(render(source, false));
		}

		@Override
		public String toEnglishString() {
			return change.apply(render(source, true));
		}

		@Override
		public String toString() {
			return toLocalizedString();
		}
	}

	/**
	 * A key rendered after a fixed text, set by {@link #setText(String)}.
	 */
	public static class PrefixedKey implements I18nKey {

		private final Object source;
		private String text = "";

		PrefixedKey(Object source) {
			this.source = source;
		}

		public PrefixedKey setText(String text) {
			this.text = text == null ? "" : text;
			return this;
		}

		@Override
		public String key() {
			return source instanceof I18nKey ? ((I18nKey) source).key() : String.valueOf(source);
		}

		@Override
		public Object[] arguments() {
			return source instanceof I18nKey ? ((I18nKey) source).arguments() : new Object[0];
		}

		@Override
		public String toLocalizedString() {
			return text + render(source, false);
		}

		@Override
		public String toEnglishString() {
			return text + render(source, true);
		}

		@Override
		public String toString() {
			return toLocalizedString();
		}
	}

	public static I18nKey i18nKey(String key, Object... arguments) {
		return new LangKey(key, arguments);
	}

	/**
	 * The value with its first letter in upper case. A String value is taken as a message key.
	 */
	public static I18nKey capitalize(Object value) {
		return new DerivedKey(value instanceof String ? i18nKey((String) value) : value, StringUtils::capitalize);
	}

	/**
	 * The value in the current language, with its trailing dots removed.
	 */
	public static String removeLastDots(I18nKey value) {
		return StringUtils.stripEnd(value.toLocalizedString(), ".");
	}

	/**
	 * The rendered values joined with the separator.
	 */
	public static I18nKey join(Collection<?> values, String separator) {
		List<Object> items = new ArrayList<>(values);
		return new I18nKey() {
			@Override
			public String key() {
				return separator;
			}

			@Override
			public Object[] arguments() {
				return items.toArray();
			}

			@Override
			public String toLocalizedString() {
				return StringUtils.join(processArguments(arguments(), false), separator);
			}

			@Override
			public String toEnglishString() {
				return StringUtils.join(processArguments(arguments(), true), separator);
			}

			@Override
			public String toString() {
				return toLocalizedString();
			}
		};
	}

	/**
	 * The value rendered after a text given by {@link PrefixedKey#setText(String)}.
	 */
	public static PrefixedKey prefix(Object value) {
		return new PrefixedKey(value);
	}

	public static PrettyDate prettyDate(DateTime date, String format, String formatEnglish) {
		return new PrettyDate(date, format, formatEnglish);
	}

	/**
	 * Renders the {@link I18nKey} arguments in the current language, or in English, and leaves the others as they are.
	 */
	public static Object[] processArguments(Object[] arguments, boolean english) {
		if (arguments == null) {
			return new Object[0];
		}
		Object[] result = new Object[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			result[i] = arguments[i] instanceof I18nKey ? render(arguments[i], english) : arguments[i];
		}
		return result;
	}

	static String render(Object value, boolean english) {
		if (value instanceof I18nKey) {
			return english ? ((I18nKey) value).toEnglishString() : ((I18nKey) value).toLocalizedString();
		}
		return value == null ? "" : value.toString();
	}
}
