/*
 * Works out the order in which a tape job processes its source objects and stores that order as
 * action state for later actions. Only backup copy and the two recovery-from-tape job types are
 * accepted. For backup copy to tape it builds a list of source vids and wraps it in a
 * TapeMultiDriveCoordinatorState, which CheckAllFullBackup and EjectTapeCartridge read. For other
 * supported jobs it stores a TapeCartridgeExecutionOrderState built from the job service's order,
 * which EjectTapeCartridge reads. Any error is logged and reported as a failed response.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import static com.company.product.services.job.management.core.model.Job.TYPE.BACKUP_COPY;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS_FROM_TAPE;
import static com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata.RUN_TYPE.RUN;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.Job.TYPE;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped main-run action, so each job run gets its own instance.
 */
@SuppressWarnings("unused")
@Component(CreateTapeCartridgeExecutionOrder.BEAN_NAME)
@Scope(value = SCOPE_PROTOTYPE)
public class CreateTapeCartridgeExecutionOrder extends AbstractJobTapeAction implements SupportsMainRun {

    public static final String BEAN_NAME = "CreateTapeCartridgeExecutionOrder";

    /**
     * Job types passed to assertSupportedJob. Backup copy is the only one that can take the
     * coordinator branch.
     */
    private static final Set<TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(BACKUP_COPY, RECOVERY_VMS_FROM_TAPE, RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            final Job job = gr.reattach(request.getContext().getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            final JobRunContext context = request.getContext();
            // The job service order is computed on both branches. On the backup-copy-to-tape
            // branch with step state present, it is only logged.
            final List<SourceObject> orderedList = jobService.resolveExecutionOrder(context.getJob());

            if (job.isBackupCopyToTape()) {
                final List<String> orderedSourceVids = new ArrayList<>(orderedList.size());
                final ExecutionStepState executionStepState = context.getActionState(ExecutionStepState.class);
                // When execution steps exist, the order comes from them. Only RUN steps are kept,
                // sorted by ascending priority, so steps that will not run never reach the
                // coordinator. For example, RUN steps with priorities 3, 1, 2 yield their vids in
                // the order 1, 2, 3.
                if (executionStepState != null) {
                    executionStepState.getJobObjectToStep().values().stream().filter(metadata -> metadata.getRunType() == RUN)
                            .sorted(Comparator.comparing(ExecutionStepMetadata::getPriority))
                            .map(metadata -> metadata.getSrcInfo().getVid())
                            .forEach(orderedSourceVids::add);
                } else {
                    // Fallback when no step state was registered: the job service order is used
                    // unchanged.
                    for (SourceObject sourceObject : orderedList) {
                        orderedSourceVids.add(sourceObject.getSourceVid());
                    }
                }

                // Later actions look this state up by its class, so it is registered once per run.
                context.addActionState(new TapeMultiDriveCoordinatorState(orderedSourceVids));
                alerter.l7info(Options.prefixedBy(job), "services.tape.job.create.execution.order.bc2t", orderedSourceVids.toString());
                // Both lists are logged so the step-based order can be compared with the job
                // service order.
                alerter.l7info(Options.prefixedBy(job), "services.tape.job.create.execution.order", orderedList.toString());

            } else {
                final TapeCartridgeExecutionOrderState tapeCartridgeState = new TapeCartridgeExecutionOrderState(orderedList);
                context.addActionState(tapeCartridgeState);
                // toStringJobObjects supplies the logged form of the stored order.
                alerter.l7info(Options.prefixedBy(job), "services.tape.job.create.execution.order", tapeCartridgeState.toStringJobObjects());
            }

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(Lang.toKey("services.tape.job.create.execution.order.failed"));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight, whatever the context.
        return 1;
    }
}
