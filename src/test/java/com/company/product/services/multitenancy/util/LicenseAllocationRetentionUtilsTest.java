package com.company.product.services.multitenancy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseAllocationRetentionUtilsTest {

    @Test
    void validatesHoursAndWholeDaysWithinTheirRanges() {
        assertTrue(LicenseAllocationRetentionUtils.isValid(1, false));
        assertTrue(LicenseAllocationRetentionUtils.isValid(24, false));
        assertFalse(LicenseAllocationRetentionUtils.isValid(0, false));
        assertFalse(LicenseAllocationRetentionUtils.isValid(25, false));
        assertTrue(LicenseAllocationRetentionUtils.isValid(48, true));
        assertTrue(LicenseAllocationRetentionUtils.isValid(120, true));
        assertFalse(LicenseAllocationRetentionUtils.isValid(36, true));
        assertFalse(LicenseAllocationRetentionUtils.isValid(144, true));
        assertFalse(LicenseAllocationRetentionUtils.isValid(12, true));
    }

    @Test
    void resolvesToTheFirstValidValueOrTheDefault() {
        int fallback = LicenseAllocationRetentionUtils.DEFAULT_RETENTION_HOURS;
        assertEquals(fallback, LicenseAllocationRetentionUtils.resolve(null, true));
        assertEquals(fallback, LicenseAllocationRetentionUtils.resolve(72, false));
        assertEquals(72, LicenseAllocationRetentionUtils.resolve(72, true));
        assertEquals(6, LicenseAllocationRetentionUtils.resolve(6, false, 48, true));
        assertEquals(48, LicenseAllocationRetentionUtils.resolve(36, true, 48, true));
        assertEquals(fallback, LicenseAllocationRetentionUtils.resolve(36, true, null, null));
        assertEquals(96, LicenseAllocationRetentionUtils.resolve(96));
        assertEquals(5, LicenseAllocationRetentionUtils.resolve(5));
        assertEquals(fallback, LicenseAllocationRetentionUtils.resolve(30));
        assertEquals(fallback, LicenseAllocationRetentionUtils.resolve((Integer) null));
    }

    @Test
    void formatsRemainingTimeRoundedUpToHours() {
        assertEquals("1 hour", LicenseAllocationRetentionUtils.formatRemainingTime(-5));
        assertEquals("2 hours", LicenseAllocationRetentionUtils.formatRemainingTime(61));
        assertEquals("24 hours", LicenseAllocationRetentionUtils.formatRemainingTime(1439));
        assertEquals("1 day", LicenseAllocationRetentionUtils.formatRemainingTime(1440));
        assertEquals("1 day 1 hour", LicenseAllocationRetentionUtils.formatRemainingTime(1500));
        assertEquals("2 days 3 hours", LicenseAllocationRetentionUtils.formatRemainingTime(2 * 1440 + 121));
    }
}
