/*
 * Registers itself at startup as the run strategy for AWS backup jobs and supplies the ordered
 * main-run and post-run action lists. Several actions, such as LockJob, DeclareJobState,
 * RunLocalExecutable, ManageJobTransporterLoad, RefreshStorageInfo and CreateJobRepository, are
 * created once and placed in both lists, so the same instance takes part in both phases. The
 * post-run list largely reverses the main-run setup: the repository comes first, the lock is
 * handled near the end, and reporting, save-slot, merge and ransomware-scan actions follow.
 */
package com.company.product.hypervisors.aws.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("AwsBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {
    /**
     * The bean fetched from beanFactory under its own bean name is registered for the BACKUP and
     * AWS pair, so the job runner looks this strategy up by job type and hypervisor type.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.AWS, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // Actions kept in variables are each added to both lists. The same object is cast to
        // SupportsMainRun and SupportsPostRun, so its class must implement both, or the cast
        // throws ClassCastException.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // ApplyJobEditChanges is limited to diff-tracking and savepoint-retention changes and runs
        // only in the post-run phase.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));
        JobAction createJobRepository = create(type, "CreateJobRepository");

        // Main-run order ends with the transporter checks, plugin job service creation and the
        // repository before RunExecutionSteps, so execution steps run only after those are in
        // place.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "WaitForTransporterDeployment"),
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "AwsDetectTransporterAvailability"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) createJobRepository,
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) createJobRepository,
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot"),
                        (SupportsPostRun) create(type, "RunRansomwareScanAfterJobRun")
                )
        );
    }
}
