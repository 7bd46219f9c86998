/*
 * Adds Proxmox cleanup to the shared failback action that takes a snapshot from the source VM.
 * After a failed main run that left a temporary snapshot id, it unlocks the target VM after the
 * failed rollback. If the unlock call returns true, it destroys that protective snapshot and
 * returns this result in place of the inherited cleanup. In every other case the inherited cleanup
 * runs.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxRollbackInProgressException;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryProxmoxFailbackCreateSnapshotFromSourceVm")
@Scope("prototype")
public class SiteRecoveryFailbackCreateSnapshotFromSourceVm
    extends com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.SiteRecoveryFailbackCreateSnapshotFromSourceVm {

  @Autowired
  private VirtualMachineService virtualMachineService;

  @Override
  public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
    try {
      if (isRunActionFailed(request)) {
        if (request.getActionItemContext().getTemporarySnapshotId() != null) {
          SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

          // InventoryUtils.get can return null, so a VM that has left the inventory skips straight
          // to the inherited cleanup.
          VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, actionObject.getTargetVid());
          if (vm != null) {
            if (virtualMachineService.unlockVmAfterFailedRollback(vm)) {
              return destroyProtectiveSnapshot(vm, request.getActionItemContext().getTemporarySnapshotId());
            }
          }
        }
      }
    } catch (ProxmoxRollbackInProgressException e) {
      alerter.error(e);
      return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(true);
    } catch (Exception e) {
      alerter.error(e);
      return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
    }

    // Reached when the main run did not fail, no snapshot id was recorded, the VM is missing, or
    // the unlock returned false.
    return super.runCleanupAfterMainRun(request);
  }

  /**
   * Returns success, or a non-retryable failure with a localized message naming the VM and
   * snapshot.
   */
  private RunSiteRecoveryActionItemResponse destroyProtectiveSnapshot(VirtualMachine vm, String snapshotId) {
    try {
      DoVmSnapshotActionResponse response = snapshotService.destroySnapshot(vm, snapshotId);
      // A null response counts as success; only a response flagged as failed leads to the failure
      // message.
      if (response == null || !response.isFailed()) {
        return RunSiteRecoveryActionItemResponse.succeeded();
      }
    } catch (Exception e) {
      alerter.error(e);
    }
    // Reached both when the destroy call reports failure and when it throws; the exception itself
    // is logged first.
    String message = Lang.get("proxmox.services.jobrunner.protective.snapshot.remove.failed", vm.getName(),
        snapshotId);
    alerter.error(message);
    return RunSiteRecoveryActionItemResponse.failed(message).setCanRetry(false);
  }

}
