package com.company.product.utils;

/**
 * Null-safe arithmetic.
 */
public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * The sum of both values; a null value counts as nothing, and the sum of two nulls is null.
	 */
	public static Double add(Double current, Number value) {
		if (value == null) {
			return current;
		}
		return current == null ? value.doubleValue() : current + value.doubleValue();
	}

	/**
	 * The part as a whole percentage of the total, rounded down; 0 when the total is not positive.
	 */
	public static int percent(long part, long total) {
		return total <= 0 ? 0 : (int) (part * 100 / total);
	}
}
