package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for refreshing stored VMware VMs outside a full discovery: at most one such refresh works
 * against a vCenter or ESXi host at a time, and VMs that cannot be refreshed are marked with a
 * condition.
 */
public abstract class AbstractRefreshVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

    /**
     * How long a waiting refresh sleeps before it looks at the host again.
     */
    private static final long LOCK_WAIT_INTERVAL_MS = 1000;

    /**
     * Host names that a VM refresh is working on, shared by every VM refresh in the process.
     */
    private static final Set<String> BUSY_HOSTS = new HashSet<>();

    /**
     * Waits until no other VM refresh works on the host and takes it. Gives false, without taking
     * the host, once the stop listener (which may be null) reports a stop.
     */
    protected boolean waitForLock(String hostname, StopListener stopListener) throws InterruptedException {
        synchronized (BUSY_HOSTS) {
            while (!BUSY_HOSTS.add(hostname)) {
                if (stopListener != null && stopListener.isStopped()) {
                    return false;
                }
                BUSY_HOSTS.wait(LOCK_WAIT_INTERVAL_MS);
            }
            return true;
        }
    }

    /**
     * Gives the host free for the next waiting refresh.
     */
    protected void releaseLock(String hostname) {
        synchronized (BUSY_HOSTS) {
            BUSY_HOSTS.remove(hostname);
            BUSY_HOSTS.notifyAll();
        }
    }

    /**
     * Stores the condition on every VM, all in one write.
     */
    protected void markAs(final List<VirtualMachine> vms, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            for (VirtualMachine vm : vms) {
                apply(gr.reattach(vm), condition);
            }
        });
    }

    /**
     * Stores the condition on the VM, stamping its update time.
     */
    protected void markAs(final VirtualMachine vm, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> apply(gr.reattach(vm), condition));
    }

    private void apply(VirtualMachine vm, Hierarchical.CONDITION condition) {
        if (vm == null) {
            return;
        }
        vm.setCondition(condition);
        vm.setUpdated(DatetimeUtils.getCurrentDatetime());
        gr.save(vm);
    }
}
