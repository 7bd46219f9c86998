/*
 * Chooses the differential tracking mode for a Hyper-V replication site recovery action item and
 * stores the decision in the action item context. run gathers the source VM, whether the target
 * already exists, the retry position, the plugin failure history kept by earlier data copy
 * attempts, and the modes requested in the VM's original info. It then asks
 * HypervDifferentialSelectionService for the mode. The response is added to the context state
 * before success is checked, so it is present even when the selection is refused.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.differential.HypervDifferentialSelectionService;
import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervActionObjectSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private HypervDifferentialSelectionService differentialSelectionService;

    /**
     * A refused selection is final, while any thrown error is retryable; CreateTargetPaths, by
     * contrast, makes the errors caught in its outer catch final.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {


        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            // This is null when no data copy state has been stored for this item yet, and the
            // history below then falls back to an empty list.
            DataCopyExternalState dataCopyState = actionItemContext.getActionState(DataCopyExternalState.class);

            Job job = gr.reattach(request.getJobRunContext().getJob());
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());

            // Only whether the target exists is passed on, not the target item itself.
            boolean targetItemExists = InventoryUtils.exists(gr, actionObject.getTargetVid());

            int retryCount = actionItemContext.getRetryCount();
            int maxRetryCount = actionItemContext.getMaxRetryCount();
            // Both flags come from the same two counts: with maxRetryCount 3, a retryCount of 2
            // sets isBeforeLastRetry, a retryCount of 3 sets isLastRetry, and 0 or 1 sets neither.
            boolean isBeforeLastRetry = retryCount == maxRetryCount - 1, isLastRetry = retryCount == maxRetryCount;

            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null
                    ? Collections.emptyList() : dataCopyState.getPluginFailureReasonHistory();

            // The original info is initialized on a reattached VM inside the read closure so that
            // it can be used after the closure returns.
            OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine attachedItem = gr.reattach(sourceItem);
                    gr.initialize(attachedItem.getOriginalInfo());
                    return (T) attachedItem.getOriginalInfo();
                }
            });
            // NONE for mode, fallback mode and fallback behavior is what gets requested when the
            // VM has no original info.
            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;
            if (originalInfo != null){
                requestedMode = originalInfo.getDifferentialTrackingMode();
                requestedFallbackMode = originalInfo.getDifferentialTrackingFallbackMode();
                requestedFallbackBehavior = originalInfo.getDifferentialTrackingFallbackBehavior();
            }
            // The hypervisor type comes from the request, while the activity is always
            // replication.
            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
            EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REPLICATION;
            // All gathered inputs, including both retry flags, the retry count and the failure
            // history, go into one request.
            AbstractGetDifferentialModeRequest differentialModeRequest = new HypervGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(hvType)
                    .setActivity(activity)
                    .setRequestedMode(requestedMode)
                    .setRequestedFallbackMode(requestedFallbackMode)
                    .setRequestedFallbackBehavior(requestedFallbackBehavior)
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount);

            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);

            // The response is stored whether or not selection succeeded, and later action items
            // can fetch it from the context by its class.
            actionItemContext.addActionState(differentialModeResponse);

            // The failure carries the service's reason rather than an exception.
            if (!differentialModeResponse.isSuccess())
                return RunSiteRecoveryActionItemResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            // Lookups such as the source VM read sit inside this catch, so their errors also end
            // here as a retryable failure.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
