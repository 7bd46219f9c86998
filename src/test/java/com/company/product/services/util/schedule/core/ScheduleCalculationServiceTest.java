package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.DAY_MASK;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class ScheduleCalculationServiceTest {

    private final ScheduleCalculationService service = new ScheduleCalculationService();

    private static DateTime utc(String iso) {
        return new DateTime(iso, DateTimeZone.UTC);
    }

    private static Schedule calendar(ScheduleType type, String start) {
        return new Schedule().setType(type).setTimezone("UTC").setStartTime(start);
    }

    private DateTime next(Schedule schedule, String now) {
        DateTime next = service.getNextRunDate(schedule, utc(now), null);
        return next == null ? null : next.withZone(DateTimeZone.UTC);
    }

    @Test
    void schedulesWithoutCalendarHaveNoNextRun() {
        assertNull(service.getNextRunDate(null, utc("2024-01-01T00:00"), null));
        assertNull(next(calendar(ScheduleType.NONE, "10:00"), "2024-01-01T00:00"));
        assertNull(next(calendar(ScheduleType.TRIGGER, "10:00"), "2024-01-01T00:00"));
        assertNull(next(calendar(ScheduleType.DAILY, "10:00").setOn(0), "2024-01-01T00:00"));
    }

    @Test
    void calendarSchedulesPickTheNextMatchingDay() {
        int workdays = ScheduleConstants.ALL_DAYS - DAY_MASK.SATURDAY.getValue() - DAY_MASK.SUNDAY.getValue();
        assertEquals(utc("2024-01-08T22:00"), next(calendar(ScheduleType.DAILY, "22:00").setOn(workdays), "2024-01-05T23:00"));
        assertEquals(utc("2024-01-05T22:00"), next(calendar(ScheduleType.DAILY, "22:00").setOn(workdays), "2024-01-05T21:59"));
        Schedule everyOtherWeek = calendar(ScheduleType.WEEKLY, "09:00").setEvery(2).setOn(DAY_MASK.MONDAY.getValue() | DAY_MASK.WEDNESDAY.getValue());
        assertEquals(utc("2024-01-15T09:00"), service.getNextRunDate(everyOtherWeek, utc("2024-01-03T10:00"), utc("2024-01-01T00:00")).withZone(DateTimeZone.UTC));
        Schedule lastFriday = calendar(ScheduleType.MONTHLY, "01:00").setMonthlyEveryType(MonthlyEveryType.LAST).setDayOfWeek(5);
        assertEquals(utc("2024-03-29T01:00"), next(lastFriday, "2024-03-01T00:00"));
        assertEquals(utc("2024-02-29T01:00"), next(calendar(ScheduleType.MONTHLY, "01:00").setDayOfMonth(31), "2024-02-01T00:00"));
        assertEquals(utc("2025-02-28T01:00"), next(calendar(ScheduleType.YEARLY, "01:00").setMonth(2).setDayOfMonth(29), "2024-03-01T00:00"));
    }

    @Test
    void periodicRunsCountFromTheReferenceAndStayInTheirWindow() {
        Schedule everyTwoHours = Schedule.createPeriodical("p", EveryType.HOUR, 2).setTimezone("UTC");
        DateTime reference = utc("2024-01-01T00:00");
        assertEquals(utc("2024-01-01T06:00"), service.getNextRunDate(everyTwoHours, utc("2024-01-01T05:30"), reference).withZone(DateTimeZone.UTC));
        assertEquals(utc("2024-01-01T08:00"), service.getNextRunDate(everyTwoHours, utc("2024-01-01T06:00"), reference).withZone(DateTimeZone.UTC));
        Schedule officeHours = Schedule.createPeriodical("w", EveryType.HOUR, 4).setTimezone("UTC").setStartTime("08:00").setEndTime("18:00");
        assertEquals(utc("2024-01-01T12:00"), service.getNextRunDate(officeHours, utc("2024-01-01T09:00"), reference).withZone(DateTimeZone.UTC));
        assertEquals(utc("2024-01-02T08:00"), service.getNextRunDate(officeHours, utc("2024-01-01T16:30"), reference).withZone(DateTimeZone.UTC));
    }

    @Test
    void dailyPeriodicRunsKeepTheirLocalTimeAcrossAClockChange() {
        Schedule everyDay = Schedule.createPeriodical("d", EveryType.DAY, 1).setTimezone("Europe/Berlin");
        DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
        DateTime reference = new DateTime("2024-03-29T10:00", berlin);
        assertEquals(new DateTime("2024-04-03T10:00", berlin).getMillis(),
                service.getNextRunDate(everyDay, new DateTime("2024-04-02T12:00", berlin), reference).getMillis());
    }

    @Test
    void effectiveDateAndRangesBoundTheRuns() {
        Schedule daily = calendar(ScheduleType.DAILY, "10:00").setEffectiveDateRaw(utc("2024-06-10T10:00"));
        assertEquals(utc("2024-06-10T10:00"), next(daily, "2024-01-01T00:00"));
        List<DateTime> runs = service.getRunDateTimes(calendar(ScheduleType.DAILY, "01:00"), utc("2024-01-01T01:00"), utc("2024-01-04T01:00"),
                ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY);
        assertEquals(3, runs.size());
        assertEquals(utc("2024-01-01T01:00").getMillis(), runs.get(0).getMillis());
    }

    @Test
    void conflictsAreRunsWithinTheGivenMinutes() {
        Schedule ten = calendar(ScheduleType.DAILY, "10:00");
        Schedule tenTwenty = calendar(ScheduleType.DAILY, "10:20");
        assertTrue(service.hasScheduleConflicts(ten, tenTwenty, 30, ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY));
        assertFalse(service.hasScheduleConflicts(ten, tenTwenty, 10, ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY));
        assertFalse(service.hasScheduleConflicts(ten, null, 30, ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY));
    }
}
