package com.company.product.services.util.schedule.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.util.schedule.model.Schedule;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScheduleUtilsTest {

    @AfterEach
    void releaseClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    void aScheduleWithOnlyAnEndTimeIsOnUntilThatTime() {
        Schedule untilSix = ScheduleUtils.fromDailyScheduleString("|18:00:00||UTC");
        DateTimeUtils.setCurrentMillisFixed(new DateTime("2024-01-01T17:00", DateTimeZone.UTC).getMillis());
        assertTrue(ScheduleUtils.isOnSchedule(untilSix));
        DateTimeUtils.setCurrentMillisFixed(new DateTime("2024-01-01T20:00", DateTimeZone.UTC).getMillis());
        assertFalse(ScheduleUtils.isOnSchedule(untilSix));
    }
}
