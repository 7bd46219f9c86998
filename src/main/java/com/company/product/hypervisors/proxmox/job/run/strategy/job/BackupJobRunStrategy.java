/*
 * Supplies the action sequence for Proxmox backup jobs. When the bean is built, it registers
 * itself with the job runner under the BACKUP job type and the PROXMOX hypervisor type.
 * getJobActions returns an ordered main-run list and an ordered post-run list. Several action
 * objects appear in both lists, so each such instance runs in both phases and carries whatever
 * state it keeps from one into the other. Every entry is cast to its phase interface while the
 * lists are built, so an action lacking that interface throws ClassCastException before any step
 * runs.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("ProxmoxBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {
    /**
     * Registers the bean fetched from the factory by its own name, so the runner holds the
     * container-managed instance rather than a plain this reference.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PROXMOX, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action is created for the BACKUP activity, which is passed to each one through
        // create.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable= create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only the diff-tracking and savepoint-retention change types are handed to this action,
        // which appears only in the post run.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));
        // The next line tells this action to skip the VM refresh. That cast needs create to return
        // a RefreshJobVirtualInfrastructure for this name, or it throws ClassCastException.
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);
        // Shared by both lists: in the main run it comes just before RunExecutionSteps, and it is
        // the first post-run action.
        JobAction createJobRepository = create(type, "CreateJobRepository");
        // The main run ends with RunExecutionSteps. The post run places lockJob before
        // ApplySaveSlot, ApplyMergeJobSlot and RunRansomwareScanAfterJobRun, so those three run
        // after the lock action's post phase.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) refreshJobVirtualInfrastructure,
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) createJobRepository,
                        (SupportsMainRun) create(type, "RunExecutionSteps")),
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
            ));
    }
}
