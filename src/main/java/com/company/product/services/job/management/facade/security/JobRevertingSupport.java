/*
 * Restores parts of a job, one editor step at a time, by copying the fields owned by that step
 * from a source JobDto into a target JobDto. Each public lambda takes source and target and
 * changes target in place, or the options and schedule objects it points to, then returns that
 * same target. The object steps merge per-object mappings by matching ids, and the option steps
 * copy named option fields. The schedule and retention steps share copyScheduleRetention to carry
 * per-schedule retention values across. jobSteps lists each step constant next to its lambda so a
 * caller can pick the lambda by step.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants.JOB_EDITOR_STEPS;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members and keeps no instance state.
 */
public class JobRevertingSupport {

    /**
     * Keeps the source's object list but gives each object the mappings of the target object with
     * the same id, and objects with no match keep their own. Example: source [A, B] and target
     * [A', C] end as target objects [A with A' mappings, B], so C is dropped.
     */
    public static Revertible<JobDto, JobDto> revertSourceStep = (source, target) -> {
        JobObjectDto[] _objects_source = source.getObjects();
        // Both target.getObjects() and source.getObjects() must be non-null, because Arrays.asList
        // and the for-each loop both throw on a null array.
        List<JobObjectDto> _objects_target = Arrays.asList(target.getObjects());
        for (JobObjectDto o_s : _objects_source) {
            // Runs a linear search for each source object, so the cost grows with the product of
            // both list sizes. Target object ids must be non-null, and when ids repeat only the
            // first match is used.
            JobObjectDto o_t = _objects_target.stream().filter(t -> t.getId().equals(o_s.getId())).findFirst().orElse(null);
            if (o_t != null) {
                o_s.setMappings(o_t.getMappings());
            }
        }
        // This stores the source objects, which now carry the target's mappings.
        target.setObjects(_objects_source);
        return target;
    };

    /**
     * Mirror of the source step: the target keeps its own objects, and each one whose id appears
     * in source takes that source object's mappings. Example: source [A, B] and target [A', C] end
     * as [A' with A mappings, C].
     */
    public static Revertible<JobDto, JobDto> revertDestinationStep = (source, target) -> {
        JobObjectDto[] _objects_source = source.getObjects();
        List<JobObjectDto> _objects_target = Arrays.asList(target.getObjects());
        for (JobObjectDto o_s : _objects_source) {
            JobObjectDto o_t = _objects_target.stream().filter(t -> t.getId().equals(o_s.getId())).findFirst().orElse(null);
            if (o_t != null) {
                // Writes through the list into target's original array, since the list from
                // Arrays.asList is backed by that array.
                o_t.setMappings(o_s.getMappings());
            }
        }
        // Stores a fresh array that holds the same, now updated, target objects.
        target.setObjects(_objects_target.toArray(new JobObjectDto[_objects_target.size()]));
        return target;
    };

    /**
     * Copies just the network mapping mode and VID list. Both options objects must be non-null,
     * and target's options object is changed in place.
     */
    public static Revertible<JobDto, JobDto> revertNetworkStep = (source, target) -> {
        JobOptionsDto _opts_source = source.getOptions();
        JobOptionsDto _opts_target = target.getOptions();
        _opts_target.setNetworkMappingMode(_opts_source.getNetworkMappingMode());
        _opts_target.setNetworkMappingVidList(_opts_source.getNetworkMappingVidList());
        return target;
    };

    /**
     * Follows the network step's pattern, for the re-IP mode and rule VID list only.
     */
    public static Revertible<JobDto, JobDto> revertReIpStep = (source, target) -> {
        JobOptionsDto _opts_source = source.getOptions();
        JobOptionsDto _opts_target = target.getOptions();
        _opts_target.setReIpMode(_opts_source.getReIpMode());
        _opts_target.setReIpRuleVidList(_opts_source.getReIpRuleVidList());
        return target;
    };

    /**
     * Restores the retention policy and, only when the source job uses schedule retention, the
     * retention fields of target schedules whose ids match a source schedule.
     */
    public static Revertible<JobDto, JobDto> revertRetentionStep = (source, target) -> {
        JobOptionsDto _opts_source = source.getOptions();
        JobOptionsDto _opts_target = target.getOptions();

        _opts_target.setRetentionPolicy(_opts_source.getRetentionPolicy());
        if (source.isScheduleRetention()) {
            copyScheduleRetention(source.getSchedules(), target.getSchedules());
        }

        return target;
    };

    /**
     * Restores the source's schedules and priority flag while keeping the retention values the
     * user edited, if the retention step may be edited for this job type.
     */
    public static Revertible<JobDto, JobDto> revertScheduleStep = (source, target) -> {
        // Must be read before setSchedules below; otherwise the edited schedules would be lost and
        // the copy below would read from the source's own schedules.
        ScheduleDto[] _s_edited = target.getSchedules();
        target.setSchedules(source.getSchedules());
        target.setPrioritySchedule(source.isPrioritySchedule());

        // Retention values are carried over only when the source uses schedule retention and
        // JobSecurityCheckService.canEdit allows the retention step for the source's job type.
        // Otherwise the restored schedules keep the source's retention values.
        if (source.isScheduleRetention()
                && JobSecurityCheckService.canEdit(source.getType(), JOB_EDITOR_STEPS.RETENTION_POLICY)) {
            // Copies from the saved edited schedules onto the schedules now set on target, matched
            // by id.
            copyScheduleRetention(_s_edited, target.getSchedules());
        }

        return target;
    };

    /**
     * Restores the name, the throttling rules and the options this step owns. Network mapping,
     * re-IP and retention policy fields are not touched here and stay as target has them.
     */
    public static Revertible<JobDto, JobDto> revertOptionStep = (source, target) -> {
        JobOptionsDto _opts_source = source.getOptions();
        JobOptionsDto _opts_target = target.getOptions();

        target.setName(source.getName());
        target.setBandwidthThrottlingRuleIds(source.getBandwidthThrottlingRuleIds());

        // Each setter returns the options object, so the whole chain writes into target's options.
        _opts_target.setId(_opts_source.getId())
                .setNetworkAccelerationMode(_opts_source.getNetworkAccelerationMode())
                .setEncryptionMode(_opts_source.getEncryptionMode())
                .setThinDiskMode(_opts_source.getThinDiskMode())
                .setEbsVolumeMode(_opts_source.getEbsVolumeMode())
                .setTemporaryVolumeType(_opts_source.getTemporaryVolumeType())

                .setDifferentialTrackingMode(_opts_source.getDifferentialTrackingMode())
                .setDifferentialTrackingFallbackMode(_opts_source.getDifferentialTrackingFallbackMode())
                .setDifferentialTrackingFallbackBehavior(_opts_source.getDifferentialTrackingFallbackBehavior())

                .setPreScriptExecutionMode(_opts_source.getPreScriptExecutionMode())
                .setPostScriptExecutionMode(_opts_source.getPostScriptExecutionMode())
                .setPreScriptExecutionPath(_opts_source.getPreScriptExecutionPath())
                .setPostScriptExecutionPath(_opts_source.getPostScriptExecutionPath())
                .setPreScriptBehavior(_opts_source.getPreScriptBehavior())
                .setPostScriptBehavior(_opts_source.getPostScriptBehavior())
                .setPreScriptErrorMode(_opts_source.getPreScriptErrorMode())
                .setPostScriptErrorMode(_opts_source.getPostScriptErrorMode())

                .setApplicationAwareMode(_opts_source.getApplicationAwareMode())
                .setApplicationAwareAgentMode(_opts_source.getApplicationAwareAgentMode())

                .setTransporterType(_opts_source.getTransporterType())
                .setReplacementTransporterMode(_opts_source.getReplacementTransporterMode())
                .setTransporterMode(_opts_source.getTransporterMode())
                .setSourceTransporterVid(_opts_source.getSourceTransporterVid())
                .setTargetTransporterVid(_opts_source.getTargetTransporterVid())
                .setSourceReplacementTransporterMode(_opts_source.getSourceReplacementTransporterMode())
                .setTargetReplacementTransporterMode(_opts_source.getTargetReplacementTransporterMode())
                .setSourceReplacementTransporterVid(_opts_source.getSourceReplacementTransporterVid())
                .setTargetReplacementTransporterVid(_opts_source.getTargetReplacementTransporterVid())

                .setPowerVmsOn(_opts_source.getPowerVmsOn())
                .setGenerateMac(_opts_source.getGenerateMac())
                .setRecoveryType(_opts_source.getRecoveryType())
                .setPowerSourceVmsOff(_opts_source.getPowerSourceVmsOff())

                .setSendReports(_opts_source.getSendReports())
                .setRecipientList(_opts_source.getRecipientList())

                .setExchangeLogTruncationMode(_opts_source.getExchangeLogTruncationMode())
                .setSqlLogTruncationMode(_opts_source.getSqlLogTruncationMode())

                .setVmVerificationType(_opts_source.getVmVerificationType())
                .setVmVerificationTargetVid(_opts_source.getVmVerificationTargetVid())
                .setVmVerificationStorageVid(_opts_source.getVmVerificationStorageVid())
                .setVmVerificationDelay(_opts_source.getVmVerificationDelay())
                .setVmVerificationDelayUnit(_opts_source.getVmVerificationDelayUnit())
                .setVmVerificationLimit(_opts_source.getVmVerificationLimit())
                .setVmVerificationRto(_opts_source.getVmVerificationRto())
                .setVmVerificationDiscard(_opts_source.getVmVerificationDiscard())

                .setFullBackupRunSettingsType(_opts_source.getFullBackupRunSettingsType())
                .setFullBackupDayOfWeek(_opts_source.getFullBackupDayOfWeek())
                .setFullBackupDayOfMonth(_opts_source.getFullBackupDayOfMonth())
                .setFullBackupEveryJobRuns(_opts_source.getFullBackupEveryJobRuns())
                .setFullBackupMode(_opts_source.getFullBackupMode())
                .setRunFullOnPreFullFailed(_opts_source.getRunFullOnPreFullFailed())

                .setRecoveryTimeObjectiveType(_opts_source.getRecoveryTimeObjectiveType())
                .setRecoveryTimeObjective(_opts_source.getRecoveryTimeObjective())

                .setProxyTransporterVid(_opts_source.getProxyTransporterVid())

                .setTargetLocationType(_opts_source.getTargetLocationType())

                .setTapeAppending(_opts_source.getTapeAppending());

        _opts_target.setTransporterMapping(_opts_source.getTransporterMapping());

        return target;
    };

    /**
     * Copies only those fields from source to target that are accessible in
     * schedule retention
     */
    private static void copyScheduleRetention(ScheduleDto[] from, ScheduleDto[] to) {
        // A null array on either side makes this a no-op, so a job without schedules is left
        // alone.
        if (from == null || to == null) {
            return;
        }

        // Walks the target schedules, so schedules present only in from are ignored and target
        // schedules with no match keep their values.
        for (ScheduleDto schedule : to) {
            // Only the first from schedule with a non-null, equal id is used, and a target
            // schedule with a null id never matches because equals(null) returns false. Example:
            // from [id 1, id 2] and to [id 2, id 3] update only id 2.
            Arrays.stream(from).filter(s -> s.getId() != null && s.getId().equals(schedule.getId())).findFirst().ifPresent(s -> {
                schedule
                        .setCustomKeepSavepointCount(s.getCustomKeepSavepointCount())
                        .setCustomKeepSavepointType(s.getCustomKeepSavepointType())
                        .setKeepImmutableSavepointCount(s.getKeepImmutableSavepointCount())
                        .setCopyOneLatestOnly(s.getCopyOneLatestOnly());
            });
        }
    }

    /**
     * Lists each editor step constant beside the lambda that restores it, key then value, for
     * CollectionUtils.map. A step absent from this list has no restore lambda here.
     */
    public static final Map<JOB_EDITOR_STEPS, Revertible<JobOptionsDto, JobOptionsDto>> jobSteps =
            CollectionUtils.map(
                    JOB_EDITOR_STEPS.SOURCE, revertSourceStep,
                    JOB_EDITOR_STEPS.DESTINATION, revertDestinationStep,
                    JOB_EDITOR_STEPS.NETWORK_MAPPING, revertNetworkStep,
                    JOB_EDITOR_STEPS.REIP, revertReIpStep,
                    JOB_EDITOR_STEPS.SCHEDULES, revertScheduleStep,
                    JOB_EDITOR_STEPS.RETENTION_POLICY, revertRetentionStep,
                    JOB_EDITOR_STEPS.OPTIONS, revertOptionStep
            );

}
