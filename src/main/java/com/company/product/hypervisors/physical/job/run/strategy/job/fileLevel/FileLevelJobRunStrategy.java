/*
 * Supplies the physical file-level job run plan. Once the bean is initialized, it registers itself
 * with the job runner for the file-level job type on the physical hypervisor type. On each request
 * it builds an ordered main-run list and an ordered post-run list of named actions, all under the
 * file-level activity. Several action objects are created once and placed in both lists, so any
 * state an action keeps from the main run is held by the same instance that runs again in the post
 * run.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job.fileLevel;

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

@Component("FileLevelJobRunStrategy")
public class FileLevelJobRunStrategy extends AbstractJobRunStrategy {
    /**
     * Runs after dependency injection, so jobRunnerService and beanFactory are set. It registers
     * the bean fetched by beanName rather than this, so the runner receives the instance the
     * container manages. The cast fails at startup if that bean is not a JobRunStrategy.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.FILE_LEVEL, CommonConstants.HvType.PHYSICAL
                , (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {

        // Actions kept in locals are the ones shared by both phases. Actions created inline appear
        // in one list only.
        EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.FILE_LEVEL;
        JobAction lockJob = create(activity, "LockJob");
        JobAction manageJobTransporterLoad = create(activity, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
        JobAction declareJobState = create(activity, "DeclareJobState");
        JobAction runLocalExecutable = create(activity, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(activity, "ApplyJobEditChanges");
        // Only the edit-changes action is configured, with the two change types diff tracking and
        // savepoint retention. It is placed in the post-run list only.
        applyJobEditChanges.configure(CollectionUtils.arl(
                        JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                        JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION
                )
        );
        JobAction createJobRepository = create(activity, "CreateJobRepository");

        // Both lists run in the order written. The lock action is first in the main run and ninth
        // of eleven in the post run, after the report and ICT steps but before the save-slot and
        // merge-slot steps. Each cast throws ClassCastException if the created action lacks that
        // phase's interface.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(activity, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(activity, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) createJobRepository,
                        (SupportsMainRun) create(activity, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) createJobRepository,
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(activity, "SendJobReport"),
                        (SupportsPostRun) create(activity, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(activity, "ApplySaveSlot"),
                        (SupportsPostRun) create(activity, "ApplyMergeJobSlot")
                )
        );
    }
}
