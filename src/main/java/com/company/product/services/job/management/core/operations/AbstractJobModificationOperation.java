/*
 * Maps incoming retention-policy and schedule DTOs onto a job's stored options and schedule list
 * for create and edit operations, and checks schedule intervals before they are stored. The two
 * assert methods check the incoming DTOs, first for usable values and then against editor maxima.
 * populateSchedules then merges the DTOs into the stored schedule list by id, calling
 * applySchedule for each match and for each added schedule. applySchedule rewrites parts of the
 * incoming DTO itself (timezone, and month for monthly tiers) before comparing and copying, so
 * callers see those changes afterwards. The retention comparisons read the job through the
 * inherited jobService.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.TimeZoneIds;

import java.sql.Time;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public abstract class AbstractJobModificationOperation extends AbstractJobManagementOperation

{

    /**
     * A null policy becomes a RULESET policy whose counts are all null, so every count on the
     * options is cleared.
     */
    protected void applyRetentionPolicy(boolean isNew, JobOptions jobOptions, RetentionPolicyDto dto){

        if(dto==null){
            dto = new RetentionPolicyDto()
                    .setRetentionMode(ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET);
        }

        // If the DTO mode is null or has no mapping, convertTo yields null and the options fall
        // back to RULESET.
        JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = ObjectUtils.firstNonNull(

                DtoHelperService.convertTo(JobOptions.SAVEPOINT_RETENTION_MODE.class,
                        dto.getRetentionMode() ),

                JobOptions.SAVEPOINT_RETENTION_MODE.RULESET);

        jobOptions

                .setSavepointRetentionMode( savepointRetentionMode )
                .setCopyOneLatestOnly(dto.getCopyOneLatestOnly())
                .setMaxSavepointCount(dto.getMaxCount())
                .setKeepDayCount(dto.getKeepDayCount() )
                .setKeepWeekCount( dto.getKeepWeekCount() )
                .setKeepMonthCount( dto.getKeepMonthCount() )
                .setKeepYearCount( dto.getKeepYearCount() )
                .setKeepImmutableCount(dto.getKeepImmutableCount());
        // Only a new job gets its Current counters seeded from the policy; on an edit the existing
        // Current values stay as they were.
        if(isNew){

            jobOptions
                    .setMaxSavepointCountCurrent(dto.getMaxCount())
                    .setKeepDayCountCurrent(dto.getKeepDayCount() )
                    .setKeepWeekCountCurrent( dto.getKeepWeekCount() )
                    .setKeepMonthCountCurrent( dto.getKeepMonthCount() )
                    .setKeepYearCountCurrent( dto.getKeepYearCount() )
                    .setKeepImmutableCountCurrent(dto.getKeepImmutableCount());
        }

    }

    /**
     * Resets every field in place to a disabled, untyped schedule repeating every 30 minutes from
     * midnight, in the JVM default timezone's id, with no next run or trigger settings.
     */
    protected void applyDefaultSchedule( JobScheduleProperties schedule ){

        schedule
                .setEnabled(false)
                .setType(  null  )
                .setScheduleRetentionType(JobScheduleConstants.ScheduleRetentionType.WEEKLY)
                .setScheduleName(  null  )
                .setEvery(30)
                .setEveryType(  ScheduleConstants.EveryType.MINUTE )
                .setStartTime( new Time(0,0,0) )
                .setEndTime(  null  )
                .setTimezone(  TimeZone.getDefault().getID() )
                .setOn(31) // TODO: figure out how to determine 'last day of month'
                .setMonthlyEveryType(ScheduleConstants.MonthlyEveryType.LAST)
                .setDayOfMonth(1)
                .setDayOfWeek(5)
                .setMonth(0)
                .setNextRun(  null  )
                .setTriggerItem( null )
                .setTriggerItemSchedule( null )
                .setTriggerRunType(   null )
                .setTriggerEvents( null )
                .setNextTriggeredRun( null )
                .setNextTriggeredRunType( null )
                .setPosition(1)
                .setEffectiveDate(  null );
    }
    /**
     * Only entries explicitly disabled are skipped; a null enabled flag is still checked. If a DTO
     * uses both a period and a recurrence multiplier, only the period check runs here.
     */
    protected void assertScheduleIntervalsAreUsable( ScheduleDto[] newSchedules ){
        if(newSchedules==null) return;

        for( ScheduleDto dto : newSchedules ){
            if(dto==null) continue;
            if(Boolean.FALSE.equals(dto.getEnabled())) continue;

            if(DtoHelperService.usesSchedulePeriod(dto))
                assertSchedulePeriodIsUsable(dto);
            else if(DtoHelperService.usesRecurrenceMultiplier(dto))
                assertScheduleRecurrenceIsUsable(dto);
        }
    }

    /**
     * Only the lower bound is enforced here; the maximum from maxEveryFor appears in the message
     * but is checked by assertScheduleIntervalWithinEditorMaxima. For example, every=0 or a
     * missing every with type MINUTE fails with the range 1 to maxEveryFor(MINUTE).
     */
    private void assertSchedulePeriodIsUsable(ScheduleDto dto){
        ScheduleConstants.EveryType everyType = DtoHelperService.convertTo(
                ScheduleConstants.EveryType.class, dto.getEveryType());
        if(everyType==null)
            throw new ScheduleIntervalOutOfRangeException(
                    Lang.get("services.job.schedule.every.type.missing"));

        Integer every = dto.getEvery();
        if(every==null || every<1)
            throw new ScheduleIntervalOutOfRangeException(
                    Lang.get("services.job.schedule.every.not.in.range",
                            String.valueOf(every), everyType,
                            1, ScheduleUtils.maxEveryFor(everyType)));
    }

    /**
     * A recurrence that resolves to null passes; only a resolved value below 1, such as 0 or -2,
     * is rejected.
     */
    private void assertScheduleRecurrenceIsUsable(ScheduleDto dto){
        Integer every = resolveEvery(dto);
        if(every!=null && every<1)
            throw new ScheduleIntervalOutOfRangeException(
                    Lang.get("services.job.schedule.every.not.positive",
                            String.valueOf(every), 1));
    }

    /**
     * Maxima apply only to schedules that are added, re-enabled or have a changed interval or
     * tier. A stored schedule left as it was passes even if its value is now above the maximum.
     */
    protected void assertScheduleIntervalsWithinEditorMaxima(
            List<JobScheduleProperties> existingSchedules, ScheduleDto[] newSchedules ){
        if(newSchedules==null) return;

        // Stored entries with no id are dropped, and if two share an id the first one is kept, so
        // the map never throws on duplicate keys.
        Map<Long,JobScheduleProperties> storedById = existingSchedules==null
                ? Collections.emptyMap()
                : existingSchedules.stream()
                .filter(s -> s!=null && s.getId()!=null)
                .collect(Collectors.toMap(JobScheduleProperties::getId, s->s, (a,b)->a));

        for(ScheduleDto dto : newSchedules){
            if(dto==null) continue;
            if(Boolean.FALSE.equals(dto.getEnabled())) continue;
            if(!DtoHelperService.usesSchedulePeriod(dto)
                    && !DtoHelperService.usesRecurrenceMultiplier(dto))
                continue;

            // A DTO with no id, or with an id not among the stored schedules, is treated as new
            // and always checked.
            JobScheduleProperties stored = dto.getId()==null ? null : storedById.get(dto.getId());
            // For example, a stored enabled schedule of every=90 MINUTE sent back unchanged is
            // skipped, but the same schedule sent back with every=91 is checked.
            if(stored!=null && !isReEnabled(stored, dto) && !isIntervalChanged(stored, dto)) continue;

            assertScheduleIntervalWithinEditorMaxima(dto);
        }
    }

    private boolean isReEnabled(JobScheduleProperties stored, ScheduleDto dto){
        // A stored flag that is null or false counts as disabled, so only a move to an explicit
        // true on the DTO is a re-enable.
        return !Boolean.TRUE.equals(stored.getEnabled()) && Boolean.TRUE.equals(dto.getEnabled());
    }

    private boolean isIntervalChanged(JobScheduleProperties stored, ScheduleDto dto){
        // The every values are compared as boxed Integers by value, and the enums after conversion
        // by identity; a tier change also counts as an interval change.
        return !Objects.equals(stored.getEvery(), dto.getEvery())
                || stored.getEveryType() != DtoHelperService.convertTo(
                        ScheduleConstants.EveryType.class, dto.getEveryType())
                || stored.getTriggerRunType() != DtoHelperService.convertTo(
                        ScheduleConstants.TriggerRunType.class, dto.getTriggerRunType())
                || isTierChanged(stored, dto);
    }

    private void assertScheduleIntervalWithinEditorMaxima(ScheduleDto dto){

        // Here the recurrence path takes precedence, which is the reverse of the order used in
        // assertScheduleIntervalsAreUsable.
        if(DtoHelperService.usesRecurrenceMultiplier(dto)){
            assertScheduleRecurrenceWithinEditorMaxima(dto);
            return;
        }

        ScheduleConstants.EveryType everyType = DtoHelperService.convertTo(
                ScheduleConstants.EveryType.class, dto.getEveryType());
        Integer every = dto.getEvery();
        // A missing type or value passes silently here, because assertSchedulePeriodIsUsable
        // rejects those cases.
        if(everyType==null || every==null) return;

        int maxEvery = ScheduleUtils.maxEveryFor(everyType);
        // For example, if maxEveryFor returned 60 for the type, every=60 passes and every=61
        // throws.
        if(every>maxEvery)
            throw new ScheduleIntervalOutOfRangeException(
                    Lang.get("services.job.schedule.every.not.in.range",
                            String.valueOf(every), everyType,
                            1, maxEvery));
    }

    private void assertScheduleRecurrenceWithinEditorMaxima(ScheduleDto dto){
        // The limit depends on the effective schedule type, not on the raw every type, so the same
        // value can pass for one tier and fail for another.
        ScheduleConstants.ScheduleType scheduleType =
                DtoHelperService.resolveEffectiveScheduleType(dto);
        Integer every = resolveEvery(dto);
        if(scheduleType==null || every==null) return;

        int maxEvery = ScheduleUtils.maxRecurrenceFor(scheduleType);
        if(every>maxEvery)
            throw new ScheduleIntervalOutOfRangeException(
                    Lang.get("services.job.schedule.recurrence.not.in.range",
                            String.valueOf(every),
                            1, maxEvery));
    }

    /**
     * Needs a non-null, mutable stored list whose entries all have non-null ids, and a non-null
     * DTO array with no null entries. Otherwise the id comparison or the stream throws.
     */
    protected void populateSchedules( List<JobScheduleProperties> existingSchedules,
                                      ScheduleDto[] newSchedules, boolean isCloneJob ){

        // An explicit iterator is used so unmatched stored schedules can be removed during the
        // loop without a ConcurrentModificationException.
        Iterator<JobScheduleProperties> iterator = existingSchedules.iterator();
        while(iterator.hasNext()){
            JobScheduleProperties existingJobSchedule = iterator.next();

            List<ScheduleDto> existingSchedulesDto = Arrays.stream( newSchedules )
                    .filter(c -> existingJobSchedule.getId().equals(c.getId()))
                    .collect(Collectors.toList());

            // If several DTOs share a stored id, only the first is applied. A stored schedule with
            // no matching DTO is deleted.
            if(existingSchedulesDto.size() >0){
                applySchedule(false, existingJobSchedule, existingSchedulesDto.get(0));
            }
            else{
                iterator.remove();
            }
        }

        List<ScheduleDto> newSchList = Arrays.asList(newSchedules);

        // On a normal edit only DTOs without an id become new schedules. On a clone every DTO is
        // added as new, including ones that also matched and updated a stored entry in the loop
        // above.
        if(!isCloneJob) {
            newSchList = Arrays.stream(newSchedules)
                    .filter(c -> c.getId() ==null).collect(Collectors.toList());
        }

        for(ScheduleDto dto : newSchList){
            JobScheduleProperties newJobSchedule = new JobScheduleProperties();
            applySchedule(true, newJobSchedule, dto);
            existingSchedules.add(newJobSchedule);
        }
    }

    private void applySchedule(boolean isNew, JobScheduleProperties scheduleProperties,
                               ScheduleDto scheduleDto ){

        // The normalized timezone is written back into the DTO, so the isSameSchedule comparison
        // and the stored value both use the same form.
        scheduleDto.setTimezone(TimeZoneIds.normalize(scheduleDto.getTimezone()));

        // The flags are computed from the stored values before the setter chain below overwrites
        // them; moving them after the chain would compare the DTO with itself.
        boolean storedIsMonthlyTier = DtoHelperService.isMonthlyTier(
                scheduleProperties.getType(), scheduleProperties.getScheduleRetentionType() );
        // A stored monthly-tier schedule whose month is anything but 0 is flagged, so its next run
        // is recomputed even if nothing else changed.
        boolean monthNeedsRepair = storedIsMonthlyTier
                && !Objects.equals(scheduleProperties.getMonth(), 0);
        boolean tierChanged = isTierChanged(scheduleProperties, scheduleDto);

        Integer resolvedMonth = DtoHelperService.resolveScheduleMonth(scheduleDto);
        // For a stored monthly tier, the resolved month is pushed into the DTO so isSameSchedule
        // compares it against the resolved value rather than what the client sent.
        if(storedIsMonthlyTier) scheduleDto.setMonth(resolvedMonth);

        // A null enabled flag on the DTO counts as disabled. Disabled or NONE
        // schedules always count as changed, which clears the next run.
        boolean onDemand = !Boolean.TRUE.equals(scheduleDto.getEnabled())
                || ApiConstants.ScheduleType.NONE.equals(scheduleDto.getType());
        // isSameSchedule builds a DTO from the stored properties, so it must run before they are
        // overwritten.
        boolean hasScheduleChanged = onDemand || !isSameSchedule(scheduleProperties, scheduleDto);

        DateTime effectiveDate = scheduleDto.getEffectiveDate()!=null
                ? scheduleDto.getEffectiveDate().toDateTime() : null;

        // A null enabled flag is stored as false and a null copyOneLatestOnly as false. Every is
        // stored as the resolved recurrence rather than the raw DTO value.
        scheduleProperties
                .setEnabled( Boolean.TRUE.equals(scheduleDto.getEnabled()) )
                .setScheduleName( scheduleDto.getName() )
                .setType( DtoHelperService.convertTo( ScheduleConstants.ScheduleType.class,
                        scheduleDto.getType() ) )
                .setScheduleRetentionType( DtoHelperService.convertTo(
                        JobScheduleConstants.ScheduleRetentionType.class,
                        scheduleDto.getScheduleRetentionType() ))
                .setEvery( resolveEvery(scheduleDto) )
                .setEveryType( DtoHelperService.convertTo(ScheduleConstants.EveryType.class,
                        scheduleDto.getEveryType()) )
                .setStartTime( scheduleDto.getStartTime() )
                .setEndTime( scheduleDto.getEndTime() )
                .setTimezone( scheduleDto.getTimezone() )

                .setOn( scheduleDto.getOn() )
                .setMonthlyEveryType(
                        DtoHelperService.convertTo(ScheduleConstants.MonthlyEveryType.class,
                                scheduleDto.getMonthlyEveryType()) )
                .setDayOfMonth( scheduleDto.getDayOfMonth() )
                .setDayOfWeek( scheduleDto.getDayOfWeek() )
                .setMonth( resolvedMonth )

                .setTriggerItem( scheduleDto.getTriggerItem() )
                .setTriggerItemSchedule( scheduleDto.getTriggerItemSchedule() )
                .setTriggerRunType(  DtoHelperService.convertTo( ScheduleConstants.TriggerRunType.class,
                        scheduleDto.getTriggerRunType() ) )
                .setTriggerEvents( DtoHelperService.convertTo( ScheduleConstants.TriggerEvent.class,
                        scheduleDto.getTriggerEvents() ) )

                .setPosition( scheduleDto.getPosition() )
                .setEffectiveDate( effectiveDate)

                .setCustomKeepSavepointCount(scheduleDto.getCustomKeepSavepointCount())
                .setCustomKeepSavepointType(DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class,
                        scheduleDto.getCustomKeepSavepointType()))
                .setKeepImmutableSavepointCount(scheduleDto.getKeepImmutableSavepointCount())
                .setCopyOneLatestOnly(scheduleDto.getCopyOneLatestOnly()!=null ? scheduleDto.getCopyOneLatestOnly() : false);

        // Trigger links are kept only when the schedule is enabled and neither type nor retention
        // type is set to something other than TRIGGER or RUN_AFTER_JOB. getEnabled cannot be null
        // here because it was set from a boolean above.
        if( ! scheduleProperties.getEnabled()
                || (scheduleDto.getType() != null && scheduleDto.getType() != ApiConstants.ScheduleType.TRIGGER)
                || (scheduleDto.getScheduleRetentionType() != null
                && scheduleDto.getScheduleRetentionType() != ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB) ){

            scheduleProperties.setTriggerItem(null);
            scheduleProperties.setTriggerItemSchedule(null);
        }

        // A typed schedule keeps no retention tier, custom keep settings or name, so those survive
        // only on untyped retention schedules.
        if(scheduleProperties.getType() != null){
            scheduleProperties
                    .setScheduleRetentionType(null)
                    .setCustomKeepSavepointType(null)
                    .setCustomKeepSavepointCount(null)
                    .setScheduleName(null)
            ;
        }

        /* Clear the stored next run so it is recomputed for new, changed, re-tiered
         * or month-repaired schedules. */
        if(isNew || hasScheduleChanged || monthNeedsRepair || tierChanged){
            // Clearing the next run makes it be recomputed, and lastUpdated records when the
            // change was applied.
            scheduleProperties.setNextRun(null);
            scheduleProperties.setLastUpdated(DatetimeUtils.getCurrentDatetime());
        }
    }

    /**
     * Whether the schedule type changed, or, when both the stored and incoming types are null,
     * whether the schedule retention type changed.
     */
    private boolean isTierChanged(JobScheduleProperties stored, ScheduleDto dto){
        // The DTO type is converted once and used in both comparisons. For example, stored type
        // null with retention WEEKLY against an incoming null type with a different retention type
        // counts as a tier change.
        ScheduleConstants.ScheduleType incomingType = DtoHelperService.convertTo(
                ScheduleConstants.ScheduleType.class, dto.getType());
        return !Objects.equals(stored.getType(), incomingType)
                || (stored.getType()==null && incomingType==null && !Objects.equals(
                        stored.getScheduleRetentionType(),
                        DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class,
                                dto.getScheduleRetentionType())));
    }

    private boolean isSameSchedule( JobScheduleProperties schedule, ScheduleDto scheduleDto ){
        // Equality depends on ScheduleDto.equals, so the timezone and month rewrites done in
        // applySchedule must happen before this call.
        ScheduleDto otherScheduleDto = DtoHelperService.createFromJobSchedule(schedule, true);
        return otherScheduleDto.equals(scheduleDto);
    }

    private Integer resolveEvery( ScheduleDto scheduleDto ){
        // Both validation and storage go through this one helper, so the checked value and the
        // stored every always come from the same resolution.
        return DtoHelperService.resolveRecurrence(scheduleDto);
    }

    protected void removeActionDetails(final SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        // The integration is chosen from the registered JobManagementIntegration map by the
        // action's hvType.
        JobManagementIntegration integration = integrationLocatorService
                .getIntegrations(JobManagementIntegration.class)
                .get(existingAction.getHvType());

        integration.removeSiteRecoveryActionDetails(existingAction, keepPhysicalItems);

    }


    /**
     * Only the max, day, week, month and year counts and the retention mode are compared; each
     * count uses a null-tolerant equals. The stored mode is converted to the API enum before it is
     * compared with the policy's mode.
     */
    protected boolean hasEditRetentionPolicy(JobOptions jobOptions, RetentionPolicyDto retentionPolicy) {

        ApiConstants.SAVEPOINT_RETENTION_MODE savepointRetentionMode = DtoHelperService.convertTo(
                ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode());

        return !Objects.equals(
                jobOptions.getMaxSavepointCount(), retentionPolicy.getMaxCount()
        ) || !Objects.equals(
                jobOptions.getKeepDayCount(), retentionPolicy.getKeepDayCount()
        ) || !Objects.equals(
                jobOptions.getKeepWeekCount(), retentionPolicy.getKeepWeekCount()
        ) || !Objects.equals(
                jobOptions.getKeepMonthCount(), retentionPolicy.getKeepMonthCount()
        ) || !Objects.equals(
                jobOptions.getKeepYearCount(), retentionPolicy.getKeepYearCount()
        ) || !savepointRetentionMode.equals(
                retentionPolicy.getRetentionMode()
        );
    }

    /**
     * Returns false unless the job type supports schedule retention and last-run retention info
     * exists. An explicit policy is compared at job level; otherwise only schedule-retention jobs
     * compare each schedule.
     */
    protected boolean hasChangedSavepointRetentionSettingSinceLastRun(Job job, ScheduleDto[] scheduleDtos,
                                                                      RetentionPolicyDto retentionPolicy) throws JobServiceException{

        try {
            if(!jobService.isSupportScheduleRetention(job.getType())) return false;

            if(!jobService.hasLastRunSavepointRetentionSettingInfo(job)) return false;

            if(retentionPolicy!=null) return hasEditRetentionPolicy(job.getJobOptions(), retentionPolicy);

            if(job.getScheduleRetention()){

                List<JobScheduleProperties> jobSchedules = job.getJobSchedules();

                // A different number of schedules means some were added or removed, which counts
                // as a change.
                if(scheduleDtos.length != jobSchedules.size())
                    return true;

                for( ScheduleDto dto : scheduleDtos ){

                    // A new DTO with a null id never matches a stored id, so it returns true
                    // below.
                    JobScheduleProperties existJobSchedule = jobSchedules.stream()
                            .filter(sch -> sch.getId().equals(dto.getId()))
                            .findAny().orElse(null);

                    if(existJobSchedule==null)
                        return true;

                    // Only a non-null stored value can register a change. For example, stored 5
                    // against incoming null is a change, but stored null against incoming 5 is
                    // not.
                    boolean isChangeCustomKeepSavepointCount = existJobSchedule.getCustomKeepSavepointCount() != null &&
                            ! existJobSchedule.getCustomKeepSavepointCount().equals(dto.getCustomKeepSavepointCount());

                    boolean isChangeCustomKeepSavepointType = existJobSchedule.getCustomKeepSavepointType() != null &&
                            ! existJobSchedule.getCustomKeepSavepointType()
                                    .equals( DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class,
                                            dto.getCustomKeepSavepointType()) );

                    // The retention type comparison is null-tolerant on both sides, unlike the two
                    // custom keep checks above.
                    boolean isChangeScheduleRetentionType = ! Objects.equals( existJobSchedule.getScheduleRetentionType(),
                            DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class,
                                    dto.getScheduleRetentionType()) );

                    if( isChangeCustomKeepSavepointCount ||
                            isChangeCustomKeepSavepointType ||
                            isChangeScheduleRetentionType )
                        return true;
                }
            }
            return false;
        } catch (Throwable t ) {
            // Any failure, including runtime errors and errors from jobService, is rethrown
            // wrapped in a JobServiceException.
            throw new JobServiceException(t);
        }
    }

}
