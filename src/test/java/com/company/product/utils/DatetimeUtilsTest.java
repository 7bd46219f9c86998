package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class DatetimeUtilsTest {

    private static final DateTimeZone BERLIN = DateTimeZone.forID("Europe/Berlin");

    @Test
    void zoneIdsAreNormalizedAndUnknownOnesFallBackToTheHostZone() {
        DateTimeZone host = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
        try {
            assertEquals("Europe/Berlin", DatetimeUtils.toDateTimeZone("Europe/Berlin").getID());
            assertEquals(DateTimeZone.UTC, DatetimeUtils.toDateTimeZone("UTC"));
            assertEquals(DateTimeZone.forOffsetHours(2).getOffset(0), DatetimeUtils.toDateTimeZone("+02:00").getOffset(0));
            assertEquals("Asia/Tokyo", DatetimeUtils.toDateTimeZone(null).getID());
            assertEquals("Asia/Tokyo", DatetimeUtils.toDateTimeZone("Nowhere/Town").getID());
        } finally {
            DateTimeZone.setDefault(host);
        }
    }

    @Test
    void toTimezoneKeepsTheInstantAndChangeTimezoneKeepsTheFields() {
        DateTime noonUtc = new DateTime(2024, 7, 1, 12, 0, DateTimeZone.UTC);
        DateTime seen = DatetimeUtils.toTimezone(noonUtc, "Europe/Berlin");
        assertEquals(noonUtc.getMillis(), seen.getMillis());
        assertEquals(14, seen.getHourOfDay());
        DateTime moved = DatetimeUtils.changeTimezone(noonUtc, BERLIN);
        assertEquals(12, moved.getHourOfDay());
        assertEquals(noonUtc.getMillis() - 2 * 3600_000L, moved.getMillis());
        assertNull(DatetimeUtils.toTimezone(null, "UTC"));
        assertEquals(DateTimeZone.forOffsetMillis(3600_000), DatetimeUtils.generateDateTimeZone(3600_000));
        assertEquals(DateTimeZone.UTC, DatetimeUtils.generateDateTimeZone(null));
    }

    @Test
    void dayRulesCompareCalendarDays() {
        DateTime lateUtc = new DateTime(2024, 7, 1, 23, 30, DateTimeZone.UTC);
        DateTime nextUtcDay = lateUtc.plusHours(1);
        assertFalse(DatetimeUtils.isSameDay(lateUtc, nextUtcDay));
        assertTrue(DatetimeUtils.isSameDay(lateUtc.withZone(BERLIN), nextUtcDay));
        assertFalse(DatetimeUtils.isSameDay(lateUtc, null));
        assertEquals(new DateTime(2024, 7, 1, 23, 59, 59, 999, DateTimeZone.UTC), DatetimeUtils.toEndOfDay(lateUtc));
        assertEquals(2, DatetimeUtils.toDays(DatetimeUtils.toMinutes(2) + 1439));
    }
}
