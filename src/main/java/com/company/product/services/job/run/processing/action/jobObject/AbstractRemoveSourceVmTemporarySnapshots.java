package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Removes the temporary snapshots that an earlier run left on the source VM, before a new one is
 * taken. A snapshot that cannot be removed never fails the job object; the service only reports it.
 */
public abstract class AbstractRemoveSourceVmTemporarySnapshots extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    protected JobRunPreConditionsService jobRunPreConditionsService;

    /**
     * The volatile object type of the hypervisor's VM snapshots.
     */
    protected abstract HasTypeId getSnapshotType();

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, request.getContext().getSourceObject().getSourceVid());
            // The snapshots were recorded under the VM's plugin identifier as their parent.
            jobRunPreConditionsService.removeSourceVmTemporarySnapshots(sourceVm, getSnapshotType(), sourceVm.getPluginIdentifier());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
