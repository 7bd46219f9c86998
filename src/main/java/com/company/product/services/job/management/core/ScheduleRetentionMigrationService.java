/*
 * Converts a job's legacy schedules and its retention policy into schedules typed by a schedule
 * retention type, returning them together with the same policy object. convertToScheduleRetention
 * first turns each typed legacy schedule into a retention schedule through addScheduleRetention,
 * which changes the legacy object in place. When custom retention is supported and the policy is
 * in ruleset mode, it maps the policy's day, week, month and year counts onto schedules, using
 * findFirstUnclaimed to reuse a converted schedule before appending a new one, and then fills
 * defaults. It then applies Copy One Latest Only and, if nothing was produced, adds one disabled
 * weekly schedule.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.springframework.stereotype.Service;

/**
 * Service containing legacy-to-scheduleRetention migration logic.
 *
 * Owns the decision of which ScheduleRetentionType fits which legacy field combination and
 * applies day/year defaults — callers pass legacy fields, not ScheduleRetentionType.
 */
@Service
public class ScheduleRetentionMigrationService {

    private static final int KEEP_SP_NUMBER_WHEN_SWITCH_DEFAULT = 0;

    // Defaults applied in ruleset mode to schedules that are still without a custom keep count.
    private static final int DEFAULT_KEEP_DAY = 10;
    /**
     * Used only in the final default pass: YEARLY schedules get this many YEARS, while WEEKLY,
     * PERIODIC and RUN_AFTER_JOB schedules get DEFAULT_KEEP_DAY DAYS.
     */
    private static final int DEFAULT_KEEP_YEARS = 3;

    /**
     * Result of retention-to-schedule conversion.
     */
    public static class ConversionResult {
        /**
         * The array holds the converted schedules in position order; the policy is the instance
         * passed in, which may have had copyOneLatestOnly set during conversion.
         */
        private final ScheduleDto[] schedules;
        private final RetentionPolicyDto retentionPolicy;

        /**
         * Stores both references as given, without copying them.
         */
        public ConversionResult(final ScheduleDto[] schedules, final RetentionPolicyDto retentionPolicy) {
            this.schedules = schedules;
            this.retentionPolicy = retentionPolicy;
        }

        public ScheduleDto[] getSchedules() {
            return schedules;
        }

        public RetentionPolicyDto getRetentionPolicy() {
            return retentionPolicy;
        }
    }

    /**
     * Convert legacy schedules to scheduleRetention.
     * - Converts each legacy schedule to a scheduleRetention of the matching retention type.
     * - In ruleset mode, maps the retention policy's day/week/month/year counts onto the schedules and applies defaults.
     * - Carries over the Copy One Latest Only setting if applicable.
     * - If no schedule results, a single disabled weekly scheduleRetention is added.
     *
     * @param existingSchedules                  Existing schedules
     * @param retentionPolicy                    Existing retention policy
     * @param supportsJobRunWithCustomRetention  Whether the retention policy is converted into the schedules
     */
    public ScheduleRetentionMigrationService.ConversionResult convertToScheduleRetention(
            final ScheduleDto[] existingSchedules,
            final RetentionPolicyDto retentionPolicy,
            final boolean supportsJobRunWithCustomRetention) {
        // Insertion order fixes positions, because each schedule added gets position size + 1, so
        // positions run 1..n in this list's order.
        List<ScheduleDto> newSchedules = new ArrayList<>();
        // Null when custom retention is not supported, so every schedule then gets a null
        // immutable count; when supported, retentionPolicy is dereferenced here and must be
        // non-null.
        Integer existKeepImmutableCount = supportsJobRunWithCustomRetention ? retentionPolicy.getKeepImmutableCount() : null;
        //copy over enable props from first schedule if multiple exists. If there is no schedule exists, disable schedules by default
        boolean isEnableSchedule = existingSchedules.length > 0 && Boolean.TRUE.equals(existingSchedules[0].getEnabled());
        // Legacy schedules with a null type, or a type outside the four cases, are left out of the
        // result entirely.
        for (ScheduleDto scheduleDto : existingSchedules) {
            if (scheduleDto.getType() != null) {
                switch (scheduleDto.getType()) {
                    // Converted schedules get null custom count and type, which leaves them
                    // unclaimed for the ruleset mapping below.
                    case DAILY -> addScheduleRetention(scheduleDto, newSchedules,
                            ApiConstants.ScheduleRetentionType.WEEKLY, null, null, existKeepImmutableCount, isEnableSchedule);
                    case MONTHLY_YEARLY -> addScheduleRetention(scheduleDto, newSchedules,
                            ApiConstants.ScheduleRetentionType.YEARLY, null, null, existKeepImmutableCount, isEnableSchedule);
                    case PERIODICALLY -> addScheduleRetention(scheduleDto, newSchedules,
                            ApiConstants.ScheduleRetentionType.PERIODIC, null, null, existKeepImmutableCount, isEnableSchedule);
                    case TRIGGER -> addScheduleRetention(scheduleDto, newSchedules,
                            ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB, null, null, existKeepImmutableCount, isEnableSchedule);
                    default -> {
                    }
                }
            }
        }

        //  Convert user level retention policy to schedule retention if supportsJobRunWithCustomRetention is enabled
        if (supportsJobRunWithCustomRetention) {
            final boolean isOnRulesetMode = ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET == retentionPolicy
                    .getRetentionMode();
            // Copy One Latest Only is carried over only in ruleset mode, even when the policy flag
            // is set in another mode.
            final boolean isOnCopyOneLatest = isOnRulesetMode && Boolean.TRUE.equals(retentionPolicy
                    .getCopyOneLatestOnly());

            //Daily JR
            if (isOnRulesetMode) {
                Integer keepDayCount = retentionPolicy.getKeepDayCount();
                if (keepDayCount != null) {
                    // The day count claims the first WEEKLY schedule without a count, or appends a
                    // new one. For example, with one legacy DAILY schedule, keepDay=7 and
                    // keepWeek=4, the converted WEEKLY at position 1 gets 7 DAYS and the week step
                    // finds no unclaimed WEEKLY, so it appends a WEEKLY at position 2 with 4
                    // WEEKS.
                    ScheduleDto unclaimedWeekly = findFirstUnclaimed(newSchedules,
                            ApiConstants.ScheduleRetentionType.WEEKLY);
                    if (unclaimedWeekly != null) {
                        unclaimedWeekly.setCustomKeepSavepointCount(keepDayCount);
                        unclaimedWeekly.setCustomKeepSavepointType(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS);
                    } else {
                        addScheduleRetention(null, newSchedules, ApiConstants.ScheduleRetentionType.WEEKLY,
                                keepDayCount, ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS, existKeepImmutableCount, isEnableSchedule);
                    }
                }
                //Weekly JR
                Integer keepWeekCount = retentionPolicy.getKeepWeekCount();
                if (keepWeekCount != null) {
                    // This runs after the day step, so it can only claim a WEEKLY that the day
                    // count did not take.
                    ScheduleDto unclaimedWeekly = findFirstUnclaimed(newSchedules,
                            ApiConstants.ScheduleRetentionType.WEEKLY);
                    if (unclaimedWeekly != null) {
                        unclaimedWeekly.setCustomKeepSavepointCount(keepWeekCount);
                        unclaimedWeekly.setCustomKeepSavepointType(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.WEEKS);
                    } else {
                        addScheduleRetention(null, newSchedules, ApiConstants.ScheduleRetentionType.WEEKLY, keepWeekCount,
                                ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.WEEKS, existKeepImmutableCount, isEnableSchedule);
                    }
                }
                //Monthly JR
                Integer keepMonthCount = retentionPolicy.getKeepMonthCount();
                if (keepMonthCount != null) {
                    // Legacy types never convert to MONTHLY, so a month count always appends a new
                    // MONTHLY schedule instead of searching for one to claim.
                    addScheduleRetention(null, newSchedules, ApiConstants.ScheduleRetentionType.MONTHLY, keepMonthCount,
                            ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.MONTHS, existKeepImmutableCount, isEnableSchedule);
                }
                //Yearly JR
                Integer keepYearCount = retentionPolicy.getKeepYearCount();
                if (keepYearCount != null) {
                    // A yearly count claims a schedule converted from MONTHLY_YEARLY if one is
                    // still without a count.
                    ScheduleDto unclaimedYearly = findFirstUnclaimed(newSchedules, ApiConstants.ScheduleRetentionType.YEARLY);
                    if (unclaimedYearly != null) {
                        unclaimedYearly.setCustomKeepSavepointCount(keepYearCount);
                        unclaimedYearly.setCustomKeepSavepointType(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.YEARS);
                    } else {
                        addScheduleRetention(null, newSchedules, ApiConstants.ScheduleRetentionType.YEARLY, keepYearCount,
                                ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.YEARS, existKeepImmutableCount, isEnableSchedule);
                    }
                }

                //If user on keep last savepoint(maxCount) mode, then apply keepLastSavePoint for all enabled schedules without CSRC
                if (hasOnlyKeepLastSavepointConfigured(retentionPolicy)) {
                    for (ScheduleDto scheduleDto : newSchedules) {
                        // Because every schedule shares isEnableSchedule, either all of them get
                        // count 0 here or none do; disabled ones are left to the default pass
                        // below.
                        if (scheduleDto.getCustomKeepSavepointCount() == null && Boolean.TRUE.equals(scheduleDto.getEnabled())) {
                            scheduleDto.setCustomKeepSavepointCount(0);
                            scheduleDto.setCustomKeepSavepointType(isDayBasedRetention(scheduleDto.getScheduleRetentionType())
                                    ? ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS
                                    : ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.YEARS);
                        }
                    }
                }

                //Remaining schedules without CSRC
                for (ScheduleDto scheduleDto : newSchedules) {
                    // A schedule is skipped only when both count and type are set; one with just
                    // one of them set is overwritten by a default.
                    if (scheduleDto.getCustomKeepSavepointCount() != null 
                            && scheduleDto.getCustomKeepSavepointType() != null) {
                        continue;
                    }
                    // MONTHLY is neither YEARLY nor day-based and gets no default, but it only
                    // exists when a month count set it. For example, a disabled converted WEEKLY
                    // in keep-last mode ends up with 10 DAYS.
                    if (ApiConstants.ScheduleRetentionType.YEARLY == scheduleDto.getScheduleRetentionType()) {
                        scheduleDto.setCustomKeepSavepointCount(DEFAULT_KEEP_YEARS);
                        scheduleDto.setCustomKeepSavepointType(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.YEARS);
                    } else if (isDayBasedRetention(scheduleDto.getScheduleRetentionType())) {
                        scheduleDto.setCustomKeepSavepointCount(DEFAULT_KEEP_DAY);
                        scheduleDto.setCustomKeepSavepointType(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS);
                    }
                }
            }

            //Copy One Latest Only
            if (isOnCopyOneLatest) {
                // The policy flag is set on the same object that goes into the result, and the
                // flag is copied to every schedule, including any added from the policy counts.
                retentionPolicy.setCopyOneLatestOnly(true);
                for(ScheduleDto scheduleDto : newSchedules) {
                    scheduleDto.setCopyOneLatestOnly(true);
                }
            }
        }

        // If there is no schedules, add a disabled weekly schedule
        if (newSchedules.isEmpty()) {
            // retentionPolicy is dereferenced here even when custom retention is unsupported, so a
            // null policy fails whenever the list is empty.
            final boolean isOnRulesetMode = ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET == retentionPolicy
                    .getRetentionMode();
            // The list is empty when no legacy schedule had a mapped type and no policy count
            // added a schedule; the fallback gets position 1, the JVM default timezone, and count
            // 0 in DAYS only under supported ruleset mode.
            newSchedules.add(
                    new ScheduleDto()
                            .setScheduleRetentionType(ApiConstants.ScheduleRetentionType.WEEKLY)
                            .setType(null)
                            .setPosition(1)
                            .setTimezone(TimeZone.getDefault().getID())
                            .setCustomKeepSavepointCount(supportsJobRunWithCustomRetention && isOnRulesetMode ? 0 : null)
                            .setCustomKeepSavepointType(supportsJobRunWithCustomRetention && isOnRulesetMode
                                    ? ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS : null)
                            .setKeepImmutableSavepointCount(existKeepImmutableCount)
                            .setEnabled(false));
        }

        // The array is built from the list, so later changes to newSchedules cannot reach it,
        // although the schedule objects themselves are shared.
        return new ScheduleRetentionMigrationService.ConversionResult(newSchedules.toArray(new ScheduleDto[0]), retentionPolicy);
    }

    /**
     * With a legacy schedule, reuses and changes that object, clearing its legacy type and
     * overwriting count, count type, immutable count, position and enabled flag, but keeping its
     * timezone and start time. Without one, it creates a schedule with no start time.
     */
    private void addScheduleRetention(final ScheduleDto oldSchedule,
                                      final List<ScheduleDto> newSchedules,
                                      final ApiConstants.ScheduleRetentionType scheduleRetentionType,
                                      final Integer customKeepSavepointCount,
                                      final ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType,
                                      final Integer existKeepImmutableCount,
                                      final boolean isEnableSchedule) {
        if (oldSchedule != null) {
            oldSchedule.setScheduleRetentionType(scheduleRetentionType)
                    .setType(null)
                    .setCustomKeepSavepointCount(customKeepSavepointCount)
                    .setCustomKeepSavepointType(customKeepSavepointType)
                    .setKeepImmutableSavepointCount(existKeepImmutableCount)
                    .setPosition(newSchedules.size() + 1)
                    .setEnabled(isEnableSchedule);
            newSchedules.add(oldSchedule);
        } else {
            // A new schedule takes the timezone of the first schedule in the list, or the JVM
            // default when the list is empty or that timezone is null.
            String timezone = (!newSchedules.isEmpty() && newSchedules.get(0).getTimezone() != null)
                    ? newSchedules.get(0).getTimezone()
                    : TimeZone.getDefault().getID();
            newSchedules.add(new ScheduleDto()
                    .setScheduleRetentionType(scheduleRetentionType)
                    .setType(null)
                    .setTimezone(timezone)
                    .setPosition(newSchedules.size() + 1)
                    .setCustomKeepSavepointCount(customKeepSavepointCount)
                    .setCustomKeepSavepointType(customKeepSavepointType)
                    .setStartTime(null)
                    .setKeepImmutableSavepointCount(existKeepImmutableCount)
                    .setEnabled(isEnableSchedule));
        }
    }

    /**
     * Find the first unclaimed schedule of {@code scheduleRetentionType} — an unclaimed slot has no pinned count yet.
     * Used to fill in custom keep values without overwriting schedule with different retention type.
     */
    private ScheduleDto findFirstUnclaimed(
            final List<ScheduleDto> schedules,
            final ApiConstants.ScheduleRetentionType scheduleRetentionType) {
        // Returns the first match in list order, which is position order; a schedule counts as
        // unclaimed when its count is null, whatever its count type. Returns null when none
        // matches.
        for (ScheduleDto schedule : schedules) {
            if (schedule.getScheduleRetentionType() == scheduleRetentionType
                    && schedule.getCustomKeepSavepointCount() == null) {
                return schedule;
            }
        }
        return null;
    }

    private boolean hasOnlyKeepLastSavepointConfigured(RetentionPolicyDto retentionPolicy) {
        // True only when a maximum count is set and all four period counts are null.
        return retentionPolicy.getMaxCount() != null
                && retentionPolicy.getKeepDayCount() == null
                && retentionPolicy.getKeepWeekCount() == null
                && retentionPolicy.getKeepMonthCount() == null
                && retentionPolicy.getKeepYearCount() == null;
    }

    /**
     * Day-based retention types, used to pick whether a default/fallback savepoint count should be DAYS or YEARS.
     */
    private boolean isDayBasedRetention(ApiConstants.ScheduleRetentionType type) {
        // MONTHLY and YEARLY count as not day-based, so fallback counts for them use YEARS.
        return ApiConstants.ScheduleRetentionType.WEEKLY == type
                || ApiConstants.ScheduleRetentionType.PERIODIC == type
                || ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB == type;
    }
}
