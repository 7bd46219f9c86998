/*
 * Checks stored, enabled schedules before they are activated, and throws
 * ScheduleIntervalOutOfRangeException with a localized message naming the schedule when its
 * interval cannot be planned. A schedule's effective type comes from its own type or, when that is
 * null, from its retention type converted by DtoHelperService, and that type picks the check.
 * Periodic schedules and delayed trigger schedules need an every type and an every value from 1 to
 * the limit ScheduleUtils gives for that every type. Daily, weekly and monthly schedules need an
 * every value from 1 to the recurrence limit for their type, and all other types pass unchecked.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates schedules that will be activated at runtime.
 */
final class ScheduleActivationValidator {
    private ScheduleActivationValidator() {
    }

    /**
     * A null list returns at once, and null entries are skipped. Enabled must equal Boolean.TRUE,
     * so a null flag counts as disabled. The first failing schedule throws and ends the loop, so
     * later schedules are not checked.
     */
    static void assertSchedulesCanBePlanned(List<JobScheduleProperties> schedules) {
        if (schedules == null) {
            return;
        }

        for (JobScheduleProperties schedule : schedules) {
            if (schedule == null || !Boolean.TRUE.equals(schedule.getEnabled())) {
                continue;
            }

            // The period check is tried first. A schedule that fits neither branch, such as one
            // with a null effective type or a trigger without a DELAYED run type, is let through.
            if (usesSchedulePeriod(schedule)) {
                assertPeriodCanBePlanned(schedule);
            } else if (usesRecurrenceMultiplier(schedule)) {
                assertRecurrenceCanBePlanned(schedule);
            }
        }
    }

    /**
     * The every type is checked first because the upper bound depends on it. Example: if
     * maxEveryFor gives 24, every values of 0, 25 or null fail and 1 through 24 pass. A null every
     * shows as "null" in the message.
     */
    private static void assertPeriodCanBePlanned(JobScheduleProperties schedule) {
        ScheduleConstants.EveryType everyType = schedule.getEveryType();

        if (everyType == null) {
            throw new ScheduleIntervalOutOfRangeException(Lang.get(
                    "services.job.schedule.stored.every.type.missing",
                    new Object[]{label(schedule)}));
        }

        Integer every = schedule.getEvery();
        int maxEvery = ScheduleUtils.maxEveryFor(everyType);

        if (every == null || every < 1 || every > maxEvery) {
            throw new ScheduleIntervalOutOfRangeException(Lang.get(
                    "services.job.schedule.stored.every.not.in.range",
                    new Object[]{label(schedule), String.valueOf(every), everyType, 1, maxEvery}));
        }
    }

    /**
     * Uses the same 1-to-max rule as the period check, but the limit comes from the effective
     * schedule type and the message leaves out the every type.
     */
    private static void assertRecurrenceCanBePlanned(JobScheduleProperties schedule) {
        ScheduleConstants.ScheduleType scheduleType = resolveEffectiveScheduleType(schedule);
        Integer every = schedule.getEvery();
        int maxEvery = ScheduleUtils.maxRecurrenceFor(scheduleType);

        if (every == null || every < 1 || every > maxEvery) {
            throw new ScheduleIntervalOutOfRangeException(Lang.get(
                    "services.job.schedule.stored.recurrence.not.in.range",
                    new Object[]{label(schedule), String.valueOf(every), 1, maxEvery}));
        }
    }

    /**
     * Matches periodic schedules, and trigger schedules only when their trigger run type is
     * DELAYED.
     */
    private static boolean usesSchedulePeriod(JobScheduleProperties schedule) {
        ScheduleConstants.ScheduleType scheduleType = resolveEffectiveScheduleType(schedule);
        boolean delayedTrigger = ScheduleConstants.TriggerRunType.DELAYED == schedule.getTriggerRunType();
        return ScheduleConstants.ScheduleType.PERIODICALLY == scheduleType
                || (ScheduleConstants.ScheduleType.TRIGGER == scheduleType && delayedTrigger);
    }

    private static boolean usesRecurrenceMultiplier(JobScheduleProperties schedule) {
        ScheduleConstants.ScheduleType scheduleType = resolveEffectiveScheduleType(schedule);
        return ScheduleConstants.ScheduleType.DAILY == scheduleType
                || ScheduleConstants.ScheduleType.WEEKLY == scheduleType
                || ScheduleConstants.ScheduleType.MONTHLY == scheduleType;
    }

    /**
     * The explicit type wins. The retention type is used only when the type is null, and null is
     * returned when both are missing.
     */
    private static ScheduleConstants.ScheduleType resolveEffectiveScheduleType(JobScheduleProperties schedule) {
        if (schedule.getType() != null) {
            return schedule.getType();
        }

        JobScheduleConstants.ScheduleRetentionType retentionType = schedule.getScheduleRetentionType();
        return retentionType == null
                ? null
                : DtoHelperService.convertJobScheduleRetentionTypeToScheduleType(retentionType);
    }

    /**
     * Uses the name when it is not null, empty or whitespace; otherwise "#" plus the id, for
     * example "#42".
     */
    private static String label(JobScheduleProperties schedule) {
        return StringUtils.isNotBlank(schedule.getScheduleName())
                ? schedule.getScheduleName()
                : "#" + schedule.getId();
    }
}
