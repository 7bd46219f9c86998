package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.Set;

/**
 * Records the replication state of the VM that a replica failover or failback leaves running, so
 * that the replication and the next failover or failback know where the workload runs.
 */
public abstract class AbstractApplyReplicationState extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), Set.of(getJobType()));
            return applyReplicationState(request.getContext().getSourceObject())
                    ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Records the state on the VM of the object; false when the object has no such VM. Shared with
     * the site recovery forms.
     */
    public boolean applyReplicationState(SourceObject sourceObject) throws Exception {
        String vmVid = getVmVid(gr.reattach(sourceObject));
        if (vmVid == null) {
            return false;
        }
        gr.write(() -> {
            VirtualMachine vm = InventoryUtils.getExisting(gr, vmVid);
            vm.setReplicationState(getReplicationState());
            gr.save(vm);
        });
        return true;
    }

    protected abstract Job.TYPE getJobType();

    /**
     * The VM whose state is recorded, or null when the job object has none.
     */
    protected abstract String getVmVid(SourceObject sourceObject);

    protected abstract VirtualMachine.REPLICATION_STATE getReplicationState();
}
