package com.company.product.services.settings;

/**
 * Compares dotted version numbers ("10.0.17763") part by part, as numbers.
 */
public final class VersionComparator {

	private VersionComparator() {
	}

	/**
	 * Compares both versions part by part, over as many parts as the longer one has.
	 */
	public static int compare(String one, String two) {
		return compare(one, two, Math.max(one.split("\\.").length, two.split("\\.").length));
	}

	/**
	 * Compares the first parts of both versions, at most the given number of parts: negative when the first version is lower, zero when
	 * equal, positive when higher. A missing part counts as 0, and the digits at the start of a part are its value ("3a" is 3).
	 */
	public static int compare(String one, String two, int parts) {
		String[] first = one.trim().split("\\.");
		String[] second = two.trim().split("\\.");
		for (int i = 0; i < parts; i++) {
			long a = i < first.length ? leadingNumber(first[i]) : 0;
			long b = i < second.length ? leadingNumber(second[i]) : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}
