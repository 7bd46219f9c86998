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
	public static Long add(Long one, Long two) {
		if (one == null) {
			return two;
		}
		return two == null ? one : one + two;
	}

	/**
	 * The sum of both values; a null value counts as nothing, and the sum of two nulls is null.
	 */
	public static Integer add(Integer one, Integer two) {
		if (one == null) {
			return two;
		}
		return two == null ? one : one + two;
	}

	/**
	 * The part as a whole percentage of the total, rounded down; 0 when the total is not positive.
	 */
	public static int percent(long part, long total) {
		return total <= 0 ? 0 : (int) (part * 100 / total);
	}
}
