/*
 * Registers this bean as the AWS backup job-object run strategy and, for a RUN request, builds the
 * actions that back up one source object. After construction, init gives the job runner service
 * this bean, keyed by backup job type and AWS hypervisor type. getJobObjectActions returns two
 * lists: main actions and post actions. Three action instances appear in both lists, so the
 * objects that choose the target repository, select and lock transporters and copy the data also
 * run their post step. Any other action type is rejected.
 */
package com.company.product.hypervisors.aws.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("AwsBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    /**
     * The bean is fetched from the bean factory by its own name, not passed as this, so the
     * registered object is the instance the container holds under that name.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.AWS, (JobObjectRunStrategy)
                beanFactory.getBean(beanName));
    }

    /**
     * Synchronized, so concurrent calls on this singleton build their action lists one at a time.
     */
    @Override
    synchronized public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType,
                                                                        SourceObject joi,
                                                                        JobRunContext jobRunContext) {
        switch (actionType) {
            case RUN: {
                EventConstants.ACTIVITY activityType = EventConstants.ACTIVITY.BACKUP;

                // Main action
                final JobObjectAction selectAndLockTransporters = create(activityType, "AwsSelectAndLockTransporters");
                final JobObjectAction backupDataCopy = create(activityType, "AwsBackupDataCopy");
                // The lock action is cast straight away because it is used only in the main list.
                final SupportsMainJoRun backupLockResources =
                        (SupportsMainJoRun) create(activityType, "BackupLockResources");
                final JobObjectAction selectTargetRepository = create(activityType, "SelectTargetBackupRepository");

                // Main list order: repository selection and the pre-lock checks, then the resource
                // lock, refresh, post-lock checks and transporter selection, then bandwidth,
                // snapshot cleanup and VM preparation, then mode selection, data copy and log
                // truncation.
                return new GetJobObjectActionsResponse(CollectionUtils.arl(
                        // Pre processing steps
                        (SupportsMainJoRun) selectTargetRepository,
                        (SupportsMainJoRun) create(activityType, "BackupEnforcePreconditionsBeforeLock"),
                        backupLockResources,
                        (SupportsMainJoRun) create(activityType, "RefreshJobObjectResources"),
                        (SupportsMainJoRun) create(activityType, "AwsBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) selectAndLockTransporters,

                        (SupportsMainJoRun) create(activityType, "AllocateBandwidth"),
                        (SupportsMainJoRun) create(activityType, "AwsRemoveSourceVmTemporarySnapshots"),
                        (SupportsMainJoRun) create(activityType, "PrepareSourceVm"),
                        (SupportsMainJoRun) create(activityType, "PreTruncateExchangeLogs"),

                        // Main processing steps
                        (SupportsMainJoRun) create(activityType, "SelectBackupMode"),
                        (SupportsMainJoRun) create(activityType, "FileSystemStructureAction"),
                        (SupportsMainJoRun) backupDataCopy,
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                        (SupportsMainJoRun) create(activityType, "ApplySavepointPolicyToTargetObject")),

                        // Post processing steps
                        CollectionUtils.arl(
                                (SupportsPostJoRun) selectAndLockTransporters,
                                (SupportsPostJoRun) selectTargetRepository,
                                (SupportsPostJoRun) backupDataCopy
                        ));
            }
            // Every action type except RUN ends here.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
