package com.company.product.utils;

import java.util.Objects;

/**
 * Null-safe helpers for objects.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * The first of the values that is not null, or null when all are.
	 */
	@SafeVarargs
	public static <T> T firstNonNull(T... values) {
		if (values != null) {
			for (T value : values) {
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Whether both values are equal by equals(), two nulls being equal.
	 */
	public static boolean safeEquals(Object one, Object two) {
		return Objects.equals(one, two);
	}
}
