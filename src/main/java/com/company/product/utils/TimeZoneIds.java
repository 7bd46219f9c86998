package com.company.product.utils;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Normalizes time zone ids, so that old aliases and the ids of the JDK and of Joda-Time refer to one canonical zone.
 */
public final class TimeZoneIds {

	private TimeZoneIds() {
	}

	/**
	 * The canonical id of the zone: a short alias (such as "EST") or an old name is replaced by the region id it stands for. An id that no
	 * zone has is returned as it is; null stays null.
	 */
	public static String normalize(String id) {
		if (id == null) {
			return null;
		}
		String trimmed = id.trim();
		try {
			String zoneId = ZoneId.of(trimmed, ZoneId.SHORT_IDS).getId();
			return "Z".equals(zoneId) ? "UTC" : zoneId;
		} catch (DateTimeException e) {
			return trimmed;
		}
	}

	/**
	 * The time zone of the id, after normalizing it. An unknown id gives UTC.
	 */
	public static TimeZone toTimeZone(String id) {
		String normalized = normalize(id);
		return TimeZone.getTimeZone(normalized == null ? "UTC" : normalized);
	}
}
