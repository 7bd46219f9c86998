package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import jakarta.annotation.PostConstruct;

/**
 * The job-level actions of a backup job into a repository, for a hypervisor that refreshes the
 * job's infrastructure with actions of its own; init() registers it with the job runner. A
 * hypervisor whose backups take merge slots and ransomware scans has them run last after the job.
 */
public abstract class AbstractRepositoryBackupJobRunStrategy extends AbstractJobRunStrategy {

    private final CommonConstants.HvType hvType;

    private final boolean mergeAndScanAfterRun;

    protected AbstractRepositoryBackupJobRunStrategy(CommonConstants.HvType hvType) {
        this(hvType, false);
    }

    protected AbstractRepositoryBackupJobRunStrategy(CommonConstants.HvType hvType, boolean mergeAndScanAfterRun) {
        this.hvType = hvType;
        this.mergeAndScanAfterRun = mergeAndScanAfterRun;
    }

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, hvType, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The actions that refresh the job's items and what they sit on before the plugin job starts,
     * in the order they run.
     */
    protected abstract List<JobAction> createInfrastructureRefreshActions(EventConstants.ACTIVITY type);

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // Actions that appear in both lists are created once, so the post run works on the same
        // instances as the main run.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // ApplyJobEditChanges runs only in the post run and covers just diff tracking and
        // savepoint retention changes.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));
        JobAction createJobRepository = create(type, "CreateJobRepository");
        // Main-run order matters: the job is locked first and RunExecutionSteps runs last. The
        // post run visits the shared actions roughly in reverse, with lockJob near the end.
        List<SupportsMainRun> mainRun = CollectionUtils.arl(
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) manageJobTransporterLoad,
                (SupportsMainRun) refreshStorageInfo);
        for (JobAction refresh : createInfrastructureRefreshActions(type)) {
            mainRun.add((SupportsMainRun) refresh);
        }
        mainRun.add((SupportsMainRun) create(type, "CreatePluginJobServiceInstance"));
        mainRun.add((SupportsMainRun) createJobRepository);
        mainRun.add((SupportsMainRun) create(type, "RunExecutionSteps"));
        List<SupportsPostRun> postRun = CollectionUtils.arl(
                (SupportsPostRun) createJobRepository,
                (SupportsPostRun) applyJobEditChanges,
                (SupportsPostRun) manageJobTransporterLoad,
                (SupportsPostRun) runLocalExecutable,
                (SupportsPostRun) refreshStorageInfo,
                (SupportsPostRun) declareJobState,
                (SupportsPostRun) create(type, "SendJobReport"),
                (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                (SupportsPostRun) lockJob,
                (SupportsPostRun) create(type, "ApplySaveSlot"));
        if (mergeAndScanAfterRun) {
            postRun.add((SupportsPostRun) create(type, "ApplyMergeJobSlot"));
            postRun.add((SupportsPostRun) create(type, "RunRansomwareScanAfterJobRun"));
        }
        return new GetJobActionsResponse(mainRun, postRun);
    }
}
