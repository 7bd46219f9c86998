package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.Set;

/**
 * Checks, before a replica failover or failback goes on, that the VM it starts from is in the
 * replication state that the run needs: a failover does not fail over a VM already failed over,
 * a failback only fails back a VM that is failed over.
 */
public abstract class AbstractCheckReplicationState extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), Set.of(getJobType()));
            String reason = checkReplicationState(request.getContext().getSourceObject());
            if (reason == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            return RunJobObjectActionResponse.failed().setReason(reason).setReasonPreformatted(true).setCanRetry(false);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Null when the VM of the object is in the replication state that the run needs, else the
     * reason why the run cannot go on; shared with the site recovery forms.
     */
    public String checkReplicationState(SourceObject object) {
        SourceObject sourceObject = gr.reattach(object);
        VirtualMachine vm = InventoryUtils.get(gr, getVmVid(sourceObject));
        boolean failedOver = vm != null && vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER;
        if (failedOver == isFailoverStateNeeded()) {
            return null;
        }
        String key = failedOver ? "event.site.recovery.action.item.processing.vm.in.failover.state"
                : "event.site.recovery.action.item.processing.vm.not.in.failover.state";
        return Lang.get(key, new Object[] {vm == null ? sourceObject.getSourceVid() : vm.getName()});
    }

    protected abstract Job.TYPE getJobType();

    /**
     * The VM whose state is checked; the check passes a failover when the job object has none yet.
     */
    public abstract String getVmVid(SourceObject sourceObject);

    /**
     * True when the run needs the VM failed over (failback), false when it must not be (failover).
     */
    protected abstract boolean isFailoverStateNeeded();
}
