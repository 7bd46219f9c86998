package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for refreshing stored vCloud items (vApps, VMs): at most one refresh works against a host
 * at a time, and items that cannot be refreshed are marked with a condition.
 */
public abstract class AbstractRefreshSourceItemOperation extends AbstractDiscoveryOperation {

    /**
     * How long a waiting refresh sleeps before it looks at the host again.
     */
    private static final long LOCK_WAIT_INTERVAL_MS = 1000;

    /**
     * Hostnames that a vCloud refresh is working on, shared by every refresh operation in the
     * process.
     */
    private static final Set<String> BUSY_HOSTS = new HashSet<>();

    /**
     * Waits until no other refresh works on the host and takes it. Gives false, without taking the
     * host, once the stop listener (which may be null) reports a stop.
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
     * Stores the condition on every item, all in one write.
     */
    protected void markAs(final List<? extends Hierarchical> items, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            for (Hierarchical item : items) {
                apply(gr.reattach(item), condition);
            }
        });
    }

    /**
     * Stores the condition on the item, stamping its update time.
     */
    protected void markAs(final Hierarchical item, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> apply(gr.reattach(item), condition));
    }

    private static void apply(Hierarchical item, Hierarchical.CONDITION condition) {
        if (item == null) {
            return;
        }
        item.setCondition(condition);
        if (item instanceof Vapp) {
            ((Vapp) item).setUpdated(DatetimeUtils.getCurrentDatetime());
        } else if (item instanceof VirtualMachine) {
            ((VirtualMachine) item).setUpdated(DatetimeUtils.getCurrentDatetime());
        }
    }
}
