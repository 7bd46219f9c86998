package com.company.product.services.job.management.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE;
import com.company.product.api.constants.ApiConstants.SAVEPOINT_RETENTION_MODE;
import com.company.product.api.constants.ApiConstants.ScheduleRetentionType;
import com.company.product.api.constants.ApiConstants.ScheduleType;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import org.junit.jupiter.api.Test;

/**
 * Legacy schedules and a legacy retention policy become schedule retentions when a job is migrated.
 */
class ScheduleRetentionMigrationServiceTest {

    private final ScheduleRetentionMigrationService service = new ScheduleRetentionMigrationService();

    private static ScheduleDto legacy(ScheduleType type, boolean enabled) {
        return new ScheduleDto().setType(type).setEnabled(enabled).setTimezone("Europe/Berlin");
    }

    private static void assertKeep(ScheduleDto s, ScheduleRetentionType type, Integer count, CUSTOM_KEEP_SAVEPOINT_TYPE unit) {
        assertEquals(type, s.getScheduleRetentionType());
        assertEquals(count, s.getCustomKeepSavepointCount());
        assertEquals(unit, s.getCustomKeepSavepointType());
    }

    @Test
    void rulesetCountsClaimConvertedSchedulesOrAddNewOnes() {
        RetentionPolicyDto policy = new RetentionPolicyDto().setRetentionMode(SAVEPOINT_RETENTION_MODE.RULESET)
                .setKeepDayCount(7).setKeepWeekCount(4).setKeepMonthCount(6).setKeepImmutableCount(2).setCopyOneLatestOnly(true);
        ScheduleDto[] result = service.convertToScheduleRetention(new ScheduleDto[] {legacy(ScheduleType.DAILY, true),
                legacy(ScheduleType.MONTHLY_YEARLY, false), legacy(null, true)}, policy, true).getSchedules();

        assertEquals(4, result.length);
        assertKeep(result[0], ScheduleRetentionType.WEEKLY, 7, CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS);
        assertKeep(result[1], ScheduleRetentionType.YEARLY, 3, CUSTOM_KEEP_SAVEPOINT_TYPE.YEARS);
        assertKeep(result[2], ScheduleRetentionType.WEEKLY, 4, CUSTOM_KEEP_SAVEPOINT_TYPE.WEEKS);
        assertKeep(result[3], ScheduleRetentionType.MONTHLY, 6, CUSTOM_KEEP_SAVEPOINT_TYPE.MONTHS);
        for (int i = 0; i < result.length; i++) {
            assertEquals(i + 1, result[i].getPosition());
            assertTrue(result[i].getEnabled(), "enabled flag comes from the first legacy schedule");
            assertEquals(2, result[i].getKeepImmutableSavepointCount());
            assertTrue(result[i].getCopyOneLatestOnly());
            assertNull(result[i].getType());
        }
        assertEquals("Europe/Berlin", result[3].getTimezone());
    }

    @Test
    void keepLastOnlyPinsEnabledSchedulesToZeroAndDefaultsTheRest() {
        RetentionPolicyDto policy = new RetentionPolicyDto().setRetentionMode(SAVEPOINT_RETENTION_MODE.RULESET).setMaxCount(5);
        ScheduleDto[] on = service.convertToScheduleRetention(new ScheduleDto[] {legacy(ScheduleType.PERIODICALLY, true),
                legacy(ScheduleType.MONTHLY_YEARLY, true)}, policy, true).getSchedules();
        assertKeep(on[0], ScheduleRetentionType.PERIODIC, 0, CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS);
        assertKeep(on[1], ScheduleRetentionType.YEARLY, 0, CUSTOM_KEEP_SAVEPOINT_TYPE.YEARS);

        ScheduleDto[] off = service.convertToScheduleRetention(new ScheduleDto[] {legacy(ScheduleType.TRIGGER, false)},
                policy, true).getSchedules();
        assertKeep(off[0], ScheduleRetentionType.RUN_AFTER_JOB, 10, CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS);
    }

    @Test
    void withoutCustomRetentionThePolicyIsNotMappedAndAnEmptyJobGetsADisabledWeekly() {
        RetentionPolicyDto policy = new RetentionPolicyDto().setRetentionMode(SAVEPOINT_RETENTION_MODE.RULESET)
                .setKeepDayCount(7).setKeepImmutableCount(2);
        ScheduleDto[] kept = service.convertToScheduleRetention(new ScheduleDto[] {legacy(ScheduleType.DAILY, true)},
                policy, false).getSchedules();
        assertEquals(1, kept.length);
        assertKeep(kept[0], ScheduleRetentionType.WEEKLY, null, null);
        assertNull(kept[0].getKeepImmutableSavepointCount());

        ScheduleDto[] none = service.convertToScheduleRetention(new ScheduleDto[0], policy, false).getSchedules();
        assertEquals(1, none.length);
        assertKeep(none[0], ScheduleRetentionType.WEEKLY, null, null);
        assertFalse(none[0].getEnabled());

        ScheduleDto[] rulesetNone = service.convertToScheduleRetention(new ScheduleDto[0],
                new RetentionPolicyDto().setRetentionMode(SAVEPOINT_RETENTION_MODE.RULESET), true).getSchedules();
        assertKeep(rulesetNone[0], ScheduleRetentionType.WEEKLY, 0, CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS);
    }
}
