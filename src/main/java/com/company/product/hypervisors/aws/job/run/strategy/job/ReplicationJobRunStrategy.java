/*
 * Registers itself at startup as the run strategy for AWS replication jobs and returns its ordered
 * main-run and post-run action lists. Compared with the backup strategy it has no transporter,
 * repository or ransomware-scan actions. DeclareJobState runs before LockJob in the main run.
 * LockJob, DeclareJobState, RunLocalExecutable and RefreshStorageInfo are single instances used in
 * both phases.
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

@Component("AwsReplicationJobRunStrategy")
public class ReplicationJobRunStrategy extends AbstractJobRunStrategy {
    /**
     * The job runner resolves this strategy by the REPLICATION and AWS pair, using the bean looked
     * up by its own name.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.AWS, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;
        // Each shared action is cast to both phase interfaces, so its class must implement
        // SupportsMainRun and SupportsPostRun.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only diff-tracking and savepoint-retention changes are applied, in the post-run phase.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));
        // CreatePluginJobServiceInstance is placed just before RunExecutionSteps, so the plugin
        // job service exists when the steps start.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")
                )

        );
    }
}
