package com.company.product.utils.hibernate;

/**
 * Helpers for the rows of queries.
 */
public final class DaoUtils {

	private DaoUtils() {
	}

	/**
	 * The column of the row as a long, whatever number type the database returned; null for null.
	 */
	public static Long asLong(Object[] row, int column) {
		Object value = row[column];
		return value == null ? null : ((Number) value).longValue();
	}
}
