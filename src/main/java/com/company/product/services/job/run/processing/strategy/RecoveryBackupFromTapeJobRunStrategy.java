/*
 * Registers this strategy for tape-recovery jobs that have no hypervisor type, and builds their
 * fixed lists of main-run and post-run actions. getJobActions ignores its context and always
 * returns the same action sequence, under the RECOVER_BACKUP_FROM_TAPE_TO_REPO activity. The
 * sequence matches the tape-to-repository path of the backup copy strategy, except that no
 * integration post-run actions are added.
 */
package com.company.product.services.job.run.processing.strategy;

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

@Component
public class RecoveryBackupFromTapeJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs after injection and registers the bean that the factory returns for this bean's name,
     * keyed by RECOVERY_BACKUPS_FROM_TAPE and HvType.NONE.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, CommonConstants.HvType.NONE, (JobRunStrategy) beanFactory.getBean(beanName));
    }


    /**
     * New action objects are created on each call, so lists from separate runs share no instances.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        JobAction lockJob =
                create(type, "LockJob");
        JobAction refreshStorageInfo =
                create(type, "RefreshStorageInfo");
        JobAction declareJobState =
                create(type, "DeclareJobState");
        JobAction runLocalExecutable =
                create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges =
                create(type, "ApplyJobEditChanges");
        // SAVEPOINT_RETENTION is the only change type given to the edit-changes action.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        JobAction createJobRepository =
                create(type, "CreateJobRepository");
        // Shared actions such as lockJob and createJobRepository appear in both lists, so each
        // must implement both SupportsMainRun and SupportsPostRun. CreateJobRepository runs near
        // the end of the main run and first in the post run.
        return new GetJobActionsResponse(CollectionUtils.arl(
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable, (SupportsMainRun) refreshStorageInfo,
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) createJobRepository,
                (SupportsMainRun) create(type, "RunExecutionSteps")
        ),
                CollectionUtils.arlm(
                        (SupportsPostRun) createJobRepository,
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                ));
    }
}
