/*
 * Chooses the differential tracking mode for one VM in a backup job run. run reads the job, the
 * source VM, whether the target already exists, the retry position and any earlier plugin failure
 * reasons from the run context. It packs these with the job's requested mode, fallback mode and
 * fallback behavior into a VME request and asks the selection service. The answer is stored as
 * action state on the context, then turned into success or a non-retryable failure, while any
 * thrown error becomes a retryable failure.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.job.run.action.differential.VmeDifferentialSelectionService;
import com.company.product.hypervisors.vme.job.run.action.differential.call.VmeGetDifferentialModeRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectDifferentialMode.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Name under which this prototype-scoped action is registered, so a new instance is made for
     * each lookup.
     */
    public final static String BEAN_NAME = "VmeSelectDifferentialMode";

    @Autowired
    private VmeDifferentialSelectionService differentialSelectionService;

    /**
     * Only backup jobs are accepted; if the check in run throws, the catch block turns that into a
     * retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            // Can be null when no data-copy state was recorded earlier in this run; the failure
            // history below falls back to an empty list in that case.
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);

            // The job and source object are reattached through the resolver before their fields
            // and related inventory items are read.
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            VmeVirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // Only presence of the target item is needed here, so it is checked rather than
            // loaded.
            boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());

            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            // With maxRetryCount 3, retryCount 2 sets isBeforeLastRetry, 3 sets isLastRetry, and 0
            // or 1 leaves both false, so the service can treat the final attempts differently.
            boolean isBeforeLastRetry = (retryCount == (maxRetryCount - 1));
            boolean isLastRetry = (retryCount == maxRetryCount);
            JobOptions jobOptions = job.getJobOptions();
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ? Collections.emptyList() : dataCopyState.getPluginFailureReasonHistory();

            AbstractGetDifferentialModeRequest differentialModeRequest = new VmeGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(job.getHvType())
                    .setActivity(activity)
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount)
                    .setRequestedMode(jobOptions.getDifferentialTrackingMode())
                    .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                    .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior());

            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);
            // The response is stored before success is checked, so it is on the context whether or
            // not a mode was found.
            jobObjectRunContext.addActionState(differentialModeResponse);

            // A selection the service rejected is final: retrying would send the same inputs, so
            // canRetry is false.
            if (!differentialModeResponse.isSuccess()) {
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason())
                        .setCanRetry(false);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(true);
        }
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // This action reports INIT as its finishing step for every job type.
        return LogicalStep.STEP.INIT;
    }
}
