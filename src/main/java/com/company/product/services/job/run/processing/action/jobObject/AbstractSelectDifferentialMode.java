package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Chooses the differential tracking of a backup or failback job object's data copy through the hypervisor's
 * selection service, from the job options, the retry position and the plugin errors of earlier
 * attempts. The choice is kept in the job object's context for the data copy.
 */
public abstract class AbstractSelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICA_FAILBACK);

    protected abstract AbstractDifferentialSelectionService getDifferentialSelectionService();

    /**
     * A new request of the hypervisor's type.
     */
    protected abstract AbstractGetDifferentialModeRequest createRequest();

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);

            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            JobOptions jobOptions = job.getJobOptions();
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ? Collections.emptyList() : dataCopyState.getPluginFailureReasonHistory();

            AbstractGetDifferentialModeRequest differentialModeRequest = createRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(InventoryUtils.exists(gr, sourceObject.getTargetVid()))
                    .setJob(job)
                    .setHvType(job.getHvType())
                    .setActivity(activity)
                    .setNextLastRetry(retryCount == maxRetryCount - 1)
                    .setLastRetry(retryCount == maxRetryCount)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount)
                    .setRequestedMode(jobOptions.getDifferentialTrackingMode())
                    .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                    .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior());

            GetDifferentialModeResponse differentialModeResponse = getDifferentialSelectionService().getDifferentialMode(differentialModeRequest);
            // Stored before the check, so later actions read it even when the selection failed.
            jobObjectRunContext.addActionState(differentialModeResponse);

            if (!differentialModeResponse.isSuccess()) {
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }
}
