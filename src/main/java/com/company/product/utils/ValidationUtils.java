package com.company.product.utils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of request values. An assertion that fails throws a {@link ValidationException} with the message key and the arguments it is given.
 */
public final class ValidationUtils {

	private ValidationUtils() {
	}

	public static boolean isValidId(Long id) {
		return id != null && id > 0;
	}

	/**
	 * Whether the text can be an inventory vid: a type name and a numeric id joined by a dash, so
	 * that special targets such as ISOLATED_NETWORK or NOT_CONNECTED are none.
	 */
	public static boolean isValidVid(String vid) {
		return vid != null && vid.matches("\\S+-\\d+");
	}

	public static void assertNotNull(Object value, String messageKey, Object... arguments) {
		if (value == null) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertNotEmpty(String value, String messageKey, Object... arguments) {
		if (StringUtils.isEmpty(value)) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	/**
	 * The text must have at least minLength characters.
	 */
	public static void assertNotEmpty(String value, int minLength, String messageKey, Object... arguments) {
		if (value == null || value.length() < minLength) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertNotEmpty(Collection<?> value, String messageKey, Object... arguments) {
		if (value == null || value.isEmpty()) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertNotEmpty(Map<?, ?> value, String messageKey, Object... arguments) {
		if (value == null || value.isEmpty()) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertNotEmpty(Object[] value, String messageKey, Object... arguments) {
		if (value == null || value.length == 0) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void isNotEmpty(Collection<?> value, String messageKey, Object... arguments) {
		assertNotEmpty(value, messageKey, arguments);
	}

	public static void isNotEmpty(Object[] value, String messageKey, Object... arguments) {
		assertNotEmpty(value, messageKey, arguments);
	}

	/**
	 * The value must not be unset: neither null nor an empty text (the callers report an empty value).
	 */
	public static void assertNotSet(Object value, String messageKey, Object... arguments) {
		if (value == null || value instanceof String && ((String) value).isEmpty()) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertInRange(Number value, long min, long max, String messageKey, Object... arguments) {
		if (value == null || value.longValue() < min || value.longValue() > max) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	/**
	 * The text must have from min to max characters.
	 */
	public static void assertInRange(String value, long min, long max, String messageKey, Object... arguments) {
		if (value == null || value.length() < min || value.length() > max) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	/**
	 * The array must have from min to max elements.
	 */
	public static void assertInRange(Object[] value, long min, long max, String messageKey, Object... arguments) {
		if (value == null || value.length < min || value.length > max) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	/**
	 * The collection must have from min to max elements.
	 */
	public static void assertInRange(Collection<?> value, long min, long max, String messageKey, Object... arguments) {
		if (value == null || value.size() < min || value.size() > max) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertNullOrInRange(Number value, long min, long max, String messageKey, Object... arguments) {
		if (value != null) {
			assertInRange(value, min, max, messageKey, arguments);
		}
	}

	/**
	 * The text, trimmed, must have from min to max characters.
	 */
	public static void assertTrimmedInRange(String value, int min, int max, String messageKey, Object... arguments) {
		int length = value == null ? 0 : value.trim().length();
		if (value == null || length < min || length > max) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertValidId(Long id, String messageKey, Object... arguments) {
		if (!isValidId(id)) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	/**
	 * The array must not be empty and each of its ids must be valid.
	 */
	public static void assertValidId(Long[] ids, String messageKey, Object... arguments) {
		if (ids == null || ids.length == 0) {
			throw new ValidationException(messageKey, arguments);
		}
		for (Long id : ids) {
			assertValidId(id, messageKey, arguments);
		}
	}

	public static void assertNullOrValidId(Long id, String messageKey, Object... arguments) {
		if (id != null) {
			assertValidId(id, messageKey, arguments);
		}
	}

	public static void assertValidVid(String vid, String messageKey, Object... arguments) {
		if (!isValidVid(vid)) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	public static void assertNullOrValidVid(String vid, String messageKey, Object... arguments) {
		if (vid != null) {
			assertValidVid(vid, messageKey, arguments);
		}
	}

	/**
	 * The list must not be empty and each of its vids must be valid.
	 */
	public static void assertValidVidList(Collection<String> vids, String messageKey, Object... arguments) {
		if (vids == null || vids.isEmpty() || !vids.stream().allMatch(ValidationUtils::isValidVid)) {
			throw new ValidationException(messageKey, arguments);
		}
	}

	/**
	 * At least one of the values must be true.
	 */
	public static void assertOneTrue(Boolean[] values, String messageKey, Object... arguments) {
		if (values != null) {
			for (Boolean value : values) {
				if (Boolean.TRUE.equals(value)) {
					return;
				}
			}
		}
		throw new ValidationException(messageKey, arguments);
	}
}
