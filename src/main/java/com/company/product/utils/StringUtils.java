package com.company.product.utils;

import com.company.product.utils.string.ToStringRecursiveStyle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Helpers for texts, and renderings of objects for logs.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Whether the text is null, or empty once trimmed.
	 */
	public static boolean isEmptyWithTrim(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Whether the text contains at least one of the parts.
	 */
	public static boolean contains(String text, String... parts) {
		if (text == null || parts == null) {
			return false;
		}
		for (String part : parts) {
			if (part != null && text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The text, or an empty text for null.
	 */
	public static String toEmpty(String text) {
		return text == null ? "" : text;
	}

	/**
	 * The text without the dots at its end.
	 */
	public static String removeLastDots(String text) {
		return org.apache.commons.lang3.StringUtils.stripEnd(text, ".");
	}

	/**
	 * The vSphere name with the characters that vSphere escapes in URLs (%25, %2f, %5c) turned back.
	 */
	public static String unescapeVmwareUrlChars(String name) {
		if (name == null || !name.contains("%")) {
			return name;
		}
		return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * The object with its fields, the objects it holds included; null for null (setting resolvers read an unset value so).
	 */
	public static String toString(Object object) {
		return object == null ? null : render(object, ToStringRecursiveStyle.getInstance());
	}

	/**
	 * The object with its fields, on a single line.
	 */
	public static String toStringInline(Object object) {
		return render(object, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	private static String render(Object object, ToStringStyle style) {
		if (object == null) {
			return "null";
		}
		if (object instanceof CharSequence || object.getClass().isEnum() || ClassUtils.isPrimitiveOrWrapper(object.getClass())) {
			return object.toString();
		}
		if (object instanceof Collection) {
			StringBuilder builder = new StringBuilder("[");
			for (Object item : (Collection<?>) object) {
				if (builder.length() > 1) {
					builder.append(", ");
				}
				builder.append(render(item, style));
			}
			return builder.append(']').toString();
		}
		return ReflectionToStringBuilder.toString(object, style);
	}
}
