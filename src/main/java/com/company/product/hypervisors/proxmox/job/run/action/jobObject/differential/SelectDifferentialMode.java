/*
 * Chooses the differential tracking mode for one job object run. It collects the source VM,
 * whether the target exists, where the run is in its retries, earlier plugin failure reasons, and
 * the requested mode, fallback mode and fallback behavior. It sends these in one request to the
 * injected selection service and stores the service's response in the run context for later
 * actions. For replica failback, the requested settings come from the source VM's original info
 * instead of the job options when that info exists. A refused selection fails without retry, while
 * any thrown error is reported and fails with retry allowed.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.differential.ProxmoxDifferentialSelectionService;
import com.company.product.hypervisors.proxmox.job.run.action.differential.call.ProxmoxGetDifferentialModeRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Action to select the differential mode
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectDifferentialMode extends AbstractJobObjectAction
        implements SupportsMainJoRun {
    /**
     * Job types that run checks before any inventory lookup; if that check throws, the catch at
     * the end turns it into a retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK);

    /**
     * Spring registers the component under this name, and with prototype scope each lookup by it
     * yields a fresh instance.
     */
    public static final String BEAN_NAME = "ProxmoxSelectDifferentialMode";

    @Autowired
    private ProxmoxDifferentialSelectionService differentialSelectionService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            DataCopyExternalState dataCopyState = jobObjectRunContext
                    .getActionState(DataCopyExternalState.class);
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(
                    jobObjectRunContext.getSourceObject());
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr,
                    sourceObject.getSourceVid());
            boolean targetItemExists = InventoryUtils.exists(gr,
                    sourceObject.getTargetVid());
            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            // Retry position flags: with maxRetryCount 3, a retryCount of 2 sets isBeforeLastRetry
            // and a retryCount of 3 sets isLastRetry, while any other count leaves both false.
            boolean isBeforeLastRetry = retryCount == maxRetryCount - 1;
            boolean isLastRetry = retryCount == maxRetryCount;
            // The job options give the default requested settings, and the failback branch below
            // may replace all three of them together.
            JobOptions jobOptions = job.getJobOptions();
            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = jobOptions
                    .getDifferentialTrackingMode();
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = jobOptions
                    .getDifferentialTrackingFallbackMode();
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = jobOptions
                    .getDifferentialTrackingFallbackBehavior();
            // For failback, the settings recorded in the source VM's original info take
            // precedence; they are read inside readAndReturn, and the original info is initialized
            // before it leaves the closure.
            if (job.getType() == Job.TYPE.REPLICA_FAILBACK) {
                OriginalInfo originalInfo = gr
                        .readAndReturn(new ExecuteAndReturnClosure() {

                            public <T extends Object> T execute()
                                    throws Exception {
                                VirtualMachine sourceItem2 = gr
                                        .reattach(sourceItem);
                                // Initialize the original info before it is returned
                                gr.initialize(sourceItem2.getOriginalInfo());
                                // This is an unchecked cast; the caller assigns the result to
                                // OriginalInfo, so returning any other type would fail at that
                                // assignment.
                                return (T) sourceItem2.getOriginalInfo();
                            }

                        });
                // When there is no original info, the values read from the job options above stay
                // in effect.
                if (originalInfo != null) {
                    requestedMode = originalInfo
                            .getDifferentialTrackingMode();
                    requestedFallbackMode = originalInfo
                            .getDifferentialTrackingFallbackMode();
                    requestedFallbackBehavior = originalInfo
                            .getDifferentialTrackingFallbackBehavior();
                }
            }
            // Without a data copy state there is no failure history, so an empty list is sent
            // instead of null.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null
                    ? Collections.emptyList()
                    : dataCopyState.getPluginFailureReasonHistory();
            AbstractGetDifferentialModeRequest differentialModeRequest = new ProxmoxGetDifferentialModeRequest()
                    .setSourceVm(sourceItem).setTargetExists(targetItemExists)
                    .setJob(job).setHvType(job.getHvType())
                    .setActivity(activity)
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount)
                    .setRequestedMode(requestedMode)
                    .setRequestedFallbackMode(requestedFallbackMode)
                    .setRequestedFallbackBehavior(requestedFallbackBehavior);
            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService
                    .getDifferentialMode(differentialModeRequest);
            // The response is stored before success is checked, so later actions can read it on
            // both the success and failure paths.
            jobObjectRunContext.addActionState(differentialModeResponse);
            // A selection the service refuses is reported with the service's own reason and is
            // marked as not retryable.
            if (!differentialModeResponse.isSuccess()) {
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason())
                        .setCanRetry(false);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Every job type maps to the INIT step, because the jobType argument is never read.
        return LogicalStep.STEP.INIT;
    }
}
