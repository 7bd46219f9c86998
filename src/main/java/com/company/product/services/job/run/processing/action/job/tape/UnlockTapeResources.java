/*
 * Post-run step that releases the tape locks a job run still holds. For backup-copy-to-tape jobs
 * it unlocks the locks of every state registered with the coordinator, logs an info alert when no
 * coordinator is in the context, and then unregisters the job run from the transporter service.
 * For other jobs it unlocks the single execution-order state's locks when that state exists. Any
 * throwable is reported through the alerter and turned into a failed response instead of
 * propagating.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Post run action. Unlocks any tape resource.
 */
@Component("UnlockTapeResources")
@Scope("prototype")
public class UnlockTapeResources extends AbstractJobTapeAction implements SupportsPostRun {
    public static final String BEAN_NAME = "UnlockTapeResources";

    @Autowired protected LockService lockService;
    @Autowired protected TransporterService transporterService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // get lock and state from the context
            final Job job = request.getContext().getJob();
            // Both states are read from the context up front, and either one may be null depending
            // on the kind of job.
            final TapeCartridgeExecutionOrderState tapeCartridgeState = request.getContext().getActionState(TapeCartridgeExecutionOrderState.class);
            final TapeMultiDriveCoordinatorState coordinatorState = request.getContext().getActionState(TapeMultiDriveCoordinatorState.class);

            // unlock tape hardware resources
            if (job.isBackupCopyToTape()) {
                if (coordinatorState != null) {
                    for (TapeResourceState tapeResourceState : coordinatorState.getStates()) {
                        // States that never acquired locks are skipped, and the remaining locks
                        // are released one state at a time.
                        if (tapeResourceState.getLocks() != null) {
                            lockService.unlock(tapeResourceState.getLocks());
                        }
                    }
                } else {
                    alerter.l7info(
                            Options.prefixedBy(job),
                            "services.tape.job.bc2t.unlock.coordinator.missing"
                    );
                }
                // Runs whether or not a coordinator was found, so the job run is unregistered even
                // when there were no locks to release.
                transporterService.unregisterJobRun(job);
            } else if (tapeCartridgeState != null) {
                lockService.unlock(tapeCartridgeState.getLocks());
            }

            // success
            return RunJobActionResponse.succeeded();

        } catch (Throwable t) {
            // Catching Throwable means a failure in one unlock skips the remaining unlocks and the
            // transporter unregister, and the step reports failure.
            alerter.error(t);
        }

        return RunJobActionResponse.failed(Lang.toKey("services.tape.job.unlock.resources.failed"));
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
