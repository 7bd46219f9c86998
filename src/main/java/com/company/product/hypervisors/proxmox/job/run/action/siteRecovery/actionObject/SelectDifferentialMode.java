/*
 * Picks the differential tracking mode for one site recovery action object on Proxmox. It gathers
 * the job, the source VM, whether the target exists, the retry position and any earlier plugin
 * failure reasons, and reads the requested mode settings from the source VM's original info. All
 * of this goes to the Proxmox differential selection service in one request. The service's
 * response is stored in the action item context as action state. A refusal from the service fails
 * the item without retry, while any thrown error is reported and the item stays retryable.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.differential.ProxmoxDifferentialSelectionService;
import com.company.product.hypervisors.proxmox.job.run.action.differential.call.ProxmoxGetDifferentialModeRequest;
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

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component("SiteRecoveryProxmoxActionObjectSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

  @Autowired
  private ProxmoxDifferentialSelectionService differentialSelectionService;

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
      // May be null when no data copy state was recorded; the failure history below falls back to
      // an empty list in that case.
      DataCopyExternalState dataCopyState = actionItemContext.getActionState(DataCopyExternalState.class);
      Job job = gr.reattach(request.getJobRunContext().getJob());
      SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
      VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, actionObject.getSourceVid());
      // Only a flag is passed on, so a missing target is a normal input here rather than an error.
      boolean targetItemExists = InventoryUtils.exists(gr, actionObject.getTargetVid());
      int retryCount = actionItemContext.getRetryCount();
      int maxRetryCount = actionItemContext.getMaxRetryCount();
      // With maxRetryCount 3, retry 2 is before the last and retry 3 is the last; retries 0 and 1
      // set neither flag.
      boolean isBeforeLastRetry = retryCount == maxRetryCount - 1;
      boolean isLastRetry = retryCount == maxRetryCount;
      // An empty list is used instead of null so the request always carries a history.
      List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null
          ? Collections.emptyList()
          : dataCopyState.getPluginFailureReasonHistory();
      // The closure reattaches the source VM and initializes its original info before returning
      // it, so the info is complete when read below.
      OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {

        @Override
        public <T> T execute() throws Exception {
          VirtualMachine sourceItem1 = gr.reattach(sourceItem);
          gr.initialize(sourceItem1.getOriginalInfo());
          return (T) sourceItem1.getOriginalInfo();
        }

      });

      // NONE is kept for all three settings when the VM has no original info.
      JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
      JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
      JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;
      if (originalInfo != null) {
        requestedMode = originalInfo.getDifferentialTrackingMode();
        requestedFallbackMode = originalInfo.getDifferentialTrackingFallbackMode();
        requestedFallbackBehavior = originalInfo.getDifferentialTrackingFallbackBehavior();
      }
      CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
      // The activity is fixed to replication for every request built here.
      EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REPLICATION;

      AbstractGetDifferentialModeRequest differentialModeRequest = new ProxmoxGetDifferentialModeRequest()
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
      // The response is stored whether or not it succeeded, so its result stays in the context
      // even for a failed selection.
      actionItemContext.addActionState(differentialModeResponse);

      if (!differentialModeResponse.isSuccess()) {
        // A selection refusal is marked not retryable, since another attempt would get the same
        // inputs.
        return RunSiteRecoveryActionItemResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
      }
      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
    }
  }

}
