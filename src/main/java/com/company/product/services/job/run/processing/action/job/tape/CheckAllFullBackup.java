/*
 * Decides, for a backup copy to tape job set to start full backups on a new tape, whether every
 * object due to run in this pass will get a full backup. The run method reads the job, its options
 * and the execution step state from the shared run context, then asks the backup mode service
 * about each object in turn. If all are full, it sets the all-full flag on the multi-drive
 * coordinator state. Unsupported jobs and thrown errors give a failed response; a stop gives a
 * stopped one.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.TAPE_APPENDING;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup of this bean creates a new instance.
 */
@SuppressWarnings("unused")
@Component(CheckAllFullBackup.BEAN_NAME)
@Scope(value = SCOPE_PROTOTYPE)
public class CheckAllFullBackup extends AbstractJobTapeAction implements SupportsMainRun {

    public static final String BEAN_NAME = "CheckAllFullBackup";

    @Autowired
    private SelectBackupModeService selectBackupModeService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // Every Throwable, including the unsupported-job exception thrown just below, is logged
        // and turned into a failed response instead of propagating.
        try {
            final Job job = request.getContext().getJob();
            if (!job.isBackupCopyToTape()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            final JobOptions jobOptions = gr.reattach(job.getJobOptions());
            // Any other appending mode succeeds at once and leaves the coordinator state
            // untouched.
            if (TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE != jobOptions.getTapeAppending()) {
                return RunJobActionResponse.succeeded();
            }

            final JobRunContext jobRunContext = request.getContext();
            final ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            // With no execution step state there is nothing to inspect, so the action succeeds
            // without setting the all-full flag.
            if (executionSteps == null) {
                return RunJobActionResponse.succeeded();
            }
            final Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
            for (String soVid : jobObjectToStep.keySet()) {
                // The stop flag is checked before each object, so a stopped run makes no further
                // service calls.
                if (request.getContext().isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                final ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
                // Only steps of run type are checked. For example, with one run step reported full
                // and one step of another type, the flag is still set to true.
                if (ExecutionStepMetadata.RUN_TYPE.RUN == stepMetadata.getRunType()) {
                    final JobObject jobObject = (JobObject) InventoryUtils.get(gr, soVid);
                    SelectBackupModeResponse response = selectBackupModeService.doSelectFullBackupMode(jobRunContext.getJobExecutionId(), job, jobObject, jobRunContext.getJobRunStatistics().getJobStarted(), false);
                    // The first object that is not full ends the check. The flag stays unset, yet
                    // the response is still success.
                    if (!response.isFullBackup()) {
                        alerter.l7info("services.tape.job.check.all.full.backup.finished.false");
                        return RunJobActionResponse.succeeded();
                    }
                }
            }

            // Reached only when every run step reported full, including when there were none;
            // without a coordinator state only the message is logged.
            final TapeMultiDriveCoordinatorState multiDriveCoordinatorState = jobRunContext.getActionState(TapeMultiDriveCoordinatorState.class);
            if (multiDriveCoordinatorState != null) {
                multiDriveCoordinatorState.setAllFullBackup(true);
            }
            alerter.l7info("services.tape.job.check.all.full.backup.finished.true");
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(Lang.toKey("services.tape.job.check.all.full.backup.failed"));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // The weight is 2 for every context; the argument is not read.
        return 2;
    }
}
