/*
 * Proxmox variant of the generic failback snapshot action that adds cleanup after a failed main
 * run. When the run did not succeed and a temporary snapshot id was recorded, it unlocks the VM at
 * the source object's target vid after the failed rollback and, if unlocking succeeds, destroys
 * that protective snapshot. In every other non-error case it falls back to the inherited cleanup.
 * A rollback still in progress gives a retryable failure; other errors do not.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxRollbackInProgressException;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackCreateSnapshotFromSourceVm.BEAN_NAME)
@Scope("prototype")
public class FailbackCreateSnapshotFromSourceVm
        extends com.company.product.services.job.run.processing.action.jobObject.FailbackCreateSnapshotFromSourceVm {

    public static final String BEAN_NAME = "ProxmoxFailbackCreateSnapshotFromSourceVm";

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            // Both conditions are needed: a successful run or a missing snapshot id goes straight
            // to the inherited cleanup.
            if (!request.getContext().isSuccess() && request.getContext().getTemporarySnapshotId() != null) {
                SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if ((vm != null)) {
                    // If unlocking returns false, control falls through to the inherited cleanup
                    // instead of destroying the snapshot.
                    if (virtualMachineService.unlockVmAfterFailedRollback(vm)) {
                        return destroyProtectiveSnapshot(vm, request.getContext().getTemporarySnapshotId());
                    }
                }
            }
        } catch (ProxmoxRollbackInProgressException e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e).setCanRetry(true);
        } catch (Exception e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e).setCanRetry(false);
        }

        // Reached when cleanup was not needed, the VM is not in inventory, or unlocking returned
        // false.
        return super.runCleanupAfterMainRun(request);
    }

    /**
     * A null response or one not marked failed counts as success. A failed response or an
     * exception yields a localized, non-retryable failure naming the VM and snapshot id. After an
     * exception both the exception and that message are reported.
     */
    private RunJobObjectActionResponse destroyProtectiveSnapshot(VirtualMachine vm, String snapshotId) {
        try {
            DoVmSnapshotActionResponse response = snapshotService.destroySnapshot(vm, snapshotId);
            if (response == null || !response.isFailed()) {
                return RunJobObjectActionResponse.succeeded();
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        String message =
                Lang.get("proxmox.services.jobrunner.protective.snapshot.remove.failed", vm.getName(), snapshotId);
        alerter.error(message);
        return RunJobObjectActionResponse.failed(message).setCanRetry(false);
    }

}
