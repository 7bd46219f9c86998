/*
 * Base class for product-usage integrations that gathers per-job usage data from the DAO and the
 * job model. getJobTypeAndHvTypeToJob runs three DAO queries through gr.readAndReturn and attaches
 * successful and failed run lists to each statistics row by a shared generated key.
 * getBasicJobInfo summarizes one job's retention settings and schedules. Private helpers supply
 * tri-state Boolean flags, where null means the setting does not apply to that job.
 * getBasicJobInfo and two of its helpers each call jobSchedulePropertiesService.get(job), so one
 * summary fetches the schedule properties up to three times.
 */
package com.company.product.services.productusage.core.integration;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobScheduleInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.productusage.core.dao.ProductUsageDao;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractProductUsageIntegration<T extends ProductUsageContext> implements ProductUsageIntegration<T> {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected ProductUsageDao productUsageDao;
    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    private static final String SCHEDULE_NO = "Schedule";

    /**
     * The result is keyed by generateKey: run groups whose key has no statistics row are dropped,
     * a row without matching runs gets null lists from Map.get, duplicate keys keep the first row,
     * and a null statistics list gives an empty map.
     */
    protected Map<String, JobStatisticInfo> getJobTypeAndHvTypeToJob(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes)
        throws Exception {
        // All three queries run inside the closure handed to gr.readAndReturn, which returns the
        // closure's map.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public Map<String, JobStatisticInfo> execute() throws Exception {
                var jobStatisticInfos = productUsageDao.collectJobStatisticInfos(jobTypes, hvTypes);

                var jobTypeAndHvTypeToSuccessfulJobRuns = productUsageDao.collectSuccessfulJobRunInfos(jobTypes, hvTypes)
                    .stream()
                    .collect(Collectors.groupingBy(SuccessfulJobRunInfo::generateKey));

                var jobTypeAndHvTypeToFailedJobRuns = productUsageDao.collectFailedJobRunInfos(jobTypes, hvTypes)
                    .stream()
                    .collect(Collectors.groupingBy(FailedJobRunInfo::generateKey));

                return CollectionUtils.emptyIfNull(jobStatisticInfos).stream()
                    .map(j -> {
                        return j.setSuccessfulJobRuns(jobTypeAndHvTypeToSuccessfulJobRuns.get(j.generateKey()))
                            .setFailedJobRuns(jobTypeAndHvTypeToFailedJobRuns.get(j.generateKey()));
                    })
                    .collect(Collectors.toMap(JobStatisticInfo::generateKey, j -> j, (j1, j2) -> j1));
            }
        });
    }

    public BasicJobInfo getBasicJobInfo(Job.TYPE jobType, CommonConstants.HvType hvType, Job job) throws Exception {
        // A job of another type, or of another hv type when hvType is given, yields null; a null
        // hvType matches any hv type.
        if (!job.getType().equals(jobType) || (null != hvType && !job.getHvType().equals(hvType))) {
            return null;
        }

        var jobSchedulePropertiesList = jobSchedulePropertiesService.get(job);
        List<JobScheduleInfo> jobScheduleInfoList = new ArrayList<>();
        JobOptions jobOptions = job.getJobOptions();
        // The retention counts default to 0 when unset. copyOneLatestOnly is null for
        // schedule-retention jobs and non-BACKUP_COPY jobs, and for a legacy BACKUP_COPY job it is
        // the option value, or false if unset.
        var basicJobInfo = new BasicJobInfo()
            .setJobType(job.getType().name())
            .setHvType(job.getHvType().name())

            .setRetentionApproach(job.getScheduleRetention()? "SRF" : "Legacy")
            .setMaintainExactCopy(isRunJobWithMaintainExactMode(job))
            .setSynchronizeRps(isJobHasSynchronizeSavepoints(job))
            .setKeepRpsForever(isJobHasKeepSavepointsForever(job))
                .setCopyOneLatestOnly(
                        job.getScheduleRetention()?
                            null :
                        job.getType() == Job.TYPE.BACKUP_COPY ? (job.getJobOptions().getCopyOneLatestOnly() != null ? job.getJobOptions().getCopyOneLatestOnly() : false) : null)
                .setKeepXLastRps((jobOptions.getMaxSavepointCount() != null) ? jobOptions.getMaxSavepointCount() : 0)
                .setDailyRpRetention(jobOptions.getKeepDayCount() != null ? jobOptions.getKeepDayCount() : 0)
                .setWeeklyRpRetention(jobOptions.getKeepWeekCount() != null ? jobOptions.getKeepWeekCount() : 0)
                .setMonthlyRpRetention(jobOptions.getKeepMonthCount() != null ? jobOptions.getKeepMonthCount() : 0)
                .setYearlyRpRetention(jobOptions.getKeepYearCount() != null ? jobOptions.getKeepYearCount() : 0)

            .setJobScheduleInfos(jobScheduleInfoList);

        // Schedule-retention jobs report no daily to yearly counts, and keepXLastRps is kept only
        // for BACKUP_COPY. This must run before the loop, which reads keepXLastRps.
        if (job.getScheduleRetention()) {
            basicJobInfo
                .setDailyRpRetention(null)
                .setWeeklyRpRetention(null)
                .setMonthlyRpRetention(null)
                .setYearlyRpRetention(null);
            if (job.getType() != Job.TYPE.BACKUP_COPY) {
                basicJobInfo.setKeepXLastRps(null);
            }
        }

        for (var jsp : jobSchedulePropertiesList) {
            if (job.getScheduleRetention()) {
                // An unset keep type becomes an empty string, so only the count shows in the
                // concatenated text.
                var customKeepSpType = jsp.getCustomKeepSavepointType() != null ? jsp.getCustomKeepSavepointType().name() : "";

                // keepBackupFor is withheld when exact copy, keep-forever or a positive
                // keepXLastRps applies. Otherwise a count of 7 with type name T gives "7 T", and
                // an unset count gives "null T".
                var notSupportKeepBackupFor = Boolean.TRUE.equals(basicJobInfo.getMaintainExactCopy()) ||
                    Boolean.TRUE.equals(basicJobInfo.getKeepRpsForever()) ||
                    (basicJobInfo.getKeepXLastRps() != null && basicJobInfo.getKeepXLastRps() > 0);

                var jobScheduleInfo = new JobScheduleInfo()
                    .setScheduleName(jsp.getScheduleName())
                    .setScheduleType(jsp.getScheduleRetentionType() != null ? jsp.getScheduleRetentionType().name() : "")
                    .setKeepBackupFor(notSupportKeepBackupFor
                        ? null
                        : (jsp.getCustomKeepSavepointCount() + " " + customKeepSpType))
                    .setCopyOneLatestOnly(jsp.getCopyOneLatestOnly() != null? jsp.getCopyOneLatestOnly() : false);

                jobScheduleInfoList.add(jobScheduleInfo);
            } else {
                // Legacy schedules are named "Schedule #" plus their position; a TRIGGER schedule
                // is reported as RUN_AFTER_JOB, and every other type by its own name.
                var jobScheduleInfo = new JobScheduleInfo()
                    .setScheduleName(SCHEDULE_NO + " #" + jsp.getPosition())
                    .setScheduleType(jsp.getType().name().equals(ScheduleConstants.ScheduleType.TRIGGER.name()) ?
                        JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB.name() : jsp.getType().name()
                    );
                jobScheduleInfoList.add(jobScheduleInfo);
            }
        }
        return basicJobInfo;
    }

    /**
     * Applies only to backup-copy-to-tape jobs and returns null for all others. With schedule
     * retention, it returns false if copy-one-latest or a positive max count is set. It returns
     * null if the first schedule entry reports no custom retention info, and otherwise true for an
     * unset or FOREVER mode. Legacy jobs return true only for FOREVER mode.
     */
    private Boolean isJobHasKeepSavepointsForever(Job job) throws Exception {
        boolean hasMaxSavePointCount = job.getJobOptions().getMaxSavepointCount() != null
            && job.getJobOptions().getMaxSavepointCount() > 0;

        var jobSchedulePropertiesList = jobSchedulePropertiesService.get(job);
        boolean hasValidJobScheduleProperties = jobSchedulePropertiesList != null && !jobSchedulePropertiesList.isEmpty();
        boolean hasCustomSavepointRetentionSetting = hasValidJobScheduleProperties
            && !jobSchedulePropertiesList.getFirst().hasCustomRetentionSettingInfo();

        // Reads only the first schedule entry and gives false for an empty list or an unset value.
        boolean isCopyOneLatestOnly = hasValidJobScheduleProperties && jobSchedulePropertiesList.getFirst() != null && jobSchedulePropertiesList.getFirst().getCopyOneLatestOnly() != null ? jobSchedulePropertiesList.getFirst().getCopyOneLatestOnly() : false;

        if (job.isBackupCopyToTape()) {
            if (job.getScheduleRetention()) {
                if (isCopyOneLatestOnly || hasMaxSavePointCount) {
                    return false;
                }
                if (hasCustomSavepointRetentionSetting) {
                    return null;
                }
                return job.getJobOptions().getSavepointRetentionMode() == null
                    || job.getJobOptions().getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER;
            }
            return job.getJobOptions().getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER;
        }
        return null;
    }

    /**
     * Only BACKUP_COPY jobs get a value: true for RULESET mode unless copyOneLatestOnly is TRUE;
     * other job types get null.
     */
    private Boolean isJobHasSynchronizeSavepoints(Job job) {
        if (job.getType() == Job.TYPE.BACKUP_COPY) {
            return job.getJobOptions().getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.RULESET &&
                !Boolean.TRUE.equals(job.getJobOptions().getCopyOneLatestOnly());
        }
        return null;
    }

    /**
     * Only repository-to-repository backup copies get a value. Legacy jobs, or jobs with an
     * explicit mode, are true only for EXACT. Schedule-retention jobs with no mode are true unless
     * the first schedule has a custom retention. An empty schedule list, or any other job, gives
     * null.
     */
    private Boolean isRunJobWithMaintainExactMode(Job job) throws Exception {
        if (job.isBackupCopyRepositoryToRepository()) {
            if (!job.getScheduleRetention() || job.getJobOptions().getSavepointRetentionMode() != null) {
                return isJobSavePointRetentionExactlyMode(job.getJobOptions().getSavepointRetentionMode());
            } else {
                // only the first schedule properties entry is checked for a custom retention setting
                Iterator<JobScheduleProperties> iterator = jobSchedulePropertiesService.get(job).iterator();
                if (iterator.hasNext()) {
                    JobScheduleProperties jobScheduleProperties = iterator.next();
                    return !jobHasCustomRetentionSetting(jobScheduleProperties);
                }
            }
        }
        return null;
    }

    /**
     * A custom retention needs both a retention type and a count greater than zero; a zero or
     * unset count does not count.
     */
    private boolean jobHasCustomRetentionSetting(JobScheduleProperties jobScheduleProperties) {
        return jobScheduleProperties.getScheduleRetentionType() != null
            && jobScheduleProperties.getCustomKeepSavepointCount() != null
            && jobScheduleProperties.getCustomKeepSavepointCount() > 0;
    }

    private boolean isJobSavePointRetentionExactlyMode(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
        return JobOptions.SAVEPOINT_RETENTION_MODE.EXACT.equals(mode);
    }
}
