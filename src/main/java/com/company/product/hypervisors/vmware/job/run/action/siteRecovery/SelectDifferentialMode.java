package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.differential.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.vmware.job.run.action.differential.call.VmwareGetDifferentialModeRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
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

/**
 * Picks the differential tracking mode for one replication job object and stores the selection
 * response in the action item context.
 */
@Component("SiteRecoveryVmwareSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    VmwareDifferentialSelectionService differentialSelectionService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            DataCopyExternalState dataCopyState = actionItemContext.getActionState(DataCopyExternalState.class);

            Job job = gr.reattach(request.getJobRunContext().getJob());

            JobObject replicationJobObject = actionItemContext.getReplicationJobObject();

            Job replicationJob = gr.reattach(replicationJobObject.getJob());

            // Only VM sources get a differential mode. Any other source type is skipped before the
            // source or target is looked up.
            if (!InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
            boolean targetItemExists = InventoryUtils.exists(gr, replicationJobObject.getTargetVid());

            // At most one of the two flags below is true. With maxRetryCount 3, retry 2 sets
            // isBeforeLastRetry and retry 3 sets isLastRetry.
            int retryCount = actionItemContext.getRetryCount();
            int maxRetryCount = actionItemContext.getMaxRetryCount();
            boolean isBeforeLastRetry = retryCount == maxRetryCount - 1;
            boolean isLastRetry = retryCount == maxRetryCount;

            List<ExtendedCallResult.REASON> pluginFailureReasonHistory;

            // With no data copy state yet, an empty history is passed rather than null.
            if (dataCopyState == null) {
                pluginFailureReasonHistory = Collections.emptyList();
            } else {
                pluginFailureReasonHistory = dataCopyState.getPluginFailureReasonHistory();
            }

            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();

            // The activity is always REPLICATION, and the options below come from the replication
            // job, not from the job being run.
            EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REPLICATION;

            JobOptions jobOptions = replicationJob.getJobOptions();

            AbstractGetDifferentialModeRequest differentialModeRequest = new VmwareGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(hvType)
                    .setActivity(activity)
                    .setRequestedMode(jobOptions.getDifferentialTrackingMode())
                    .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                    .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior())
                    .setNextLastRetry(isBeforeLastRetry) // for getting right selection output
                    .setLastRetry(isLastRetry) // to fail on unsupported settings
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount);

            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);

            // The response is stored before the success check, so it stays in the context even
            // when selection fails.
            actionItemContext.addActionState(differentialModeResponse);

            // A refused selection is final and is not retried. Only an unexpected throwable below
            // is marked retryable.
            if (!differentialModeResponse.isSuccess()) {
                return RunSiteRecoveryActionItemResponse.failed(differentialModeResponse.getReason())
                        .setCanRetry(false);
            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);

            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
