package com.company.product.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Converts the values of the columns of native query results, whose Java types differ between databases, to the types the product uses.
 * A null value stays null, except where a primitive is returned.
 */
public final class TransformDataUtils {

	private TransformDataUtils() {
	}

	public static Long convertToLongValue(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	public static Integer convertToIntegerValue(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
	}

	/**
	 * The value as an int; 0 for null.
	 */
	public static int convertToIntValue(Object value) {
		Integer integer = convertToIntegerValue(value);
		return integer == null ? 0 : integer;
	}

	public static BigInteger convertToBigIntegerValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigInteger) {
			return (BigInteger) value;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toBigInteger();
		}
		return value instanceof Number ? BigInteger.valueOf(((Number) value).longValue()) : new BigInteger(value.toString().trim());
	}

	/**
	 * The value as a boolean: a number is true when not 0, a text when "true" or "1".
	 */
	public static Boolean convertToBooleanValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		String text = value.toString().trim();
		return "true".equalsIgnoreCase(text) || "1".equals(text);
	}

	/**
	 * The value as a date-time: from a date or timestamp, from epoch milliseconds, or from an ISO-8601 text.
	 */
	public static DateTime convertToDateTimeValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return new DateTime(((Date) value).getTime());
		}
		if (value instanceof Number) {
			return new DateTime(((Number) value).longValue());
		}
		String text = value.toString().trim();
		return text.matches("-?\\d+") ? new DateTime(Long.parseLong(text)) : DateTime.parse(text.replace(' ', 'T'));
	}
}
