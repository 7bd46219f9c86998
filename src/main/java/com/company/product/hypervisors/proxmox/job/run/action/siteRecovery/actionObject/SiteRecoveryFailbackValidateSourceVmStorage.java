/*
 * Checks, before a failback to the original location, that the storage of the original source VM
 * is enabled for the job. The step is skipped for other failback targets and when the target VM is
 * unknown or not in the inventory. Any failure is reported as non-retryable with the throwable's
 * message as the reason.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.proxmox.job.run.action.ProxmoxFailbackValidationService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryProxmoxFailbackValidateSourceVmStorage")
@Scope("prototype")
public class SiteRecoveryFailbackValidateSourceVmStorage extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

  @Autowired
  private ProxmoxFailbackValidationService proxmoxFailbackValidationService;

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {

      // Only failback to the original location reuses the source VM's storage, so every other case
      // is skipped.
      if (!SiteRecoveryActionUtils.isFailbackToOriginalLocation(request.getSiteRecoveryActionWithDetails())) {
        return RunSiteRecoveryActionItemResponse.skipped();
      }

      SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
      // In failback the action object's target is the original source VM.
      String sourceVmVid = actionObject.getTargetVid();

      // A null vid is tested before the inventory lookup, so a missing VM skips the step instead
      // of failing it.
      if (sourceVmVid == null || InventoryUtils.get(gr, sourceVmVid) == null) {
        // It is not an error if target VM is not found.
        return RunSiteRecoveryActionItemResponse.skipped();
      }

      // A disabled storage is reported by a throw, which the catch turns into a non-retryable
      // failure.
      proxmoxFailbackValidationService.validateSourceVmStorageEnabled(request.getJobRunContext().getJob(), sourceVmVid);

      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false).setReason(t.getMessage());
    }
  }

}
