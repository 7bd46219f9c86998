package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.progress.StopListener;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for refreshing Hyper-V VMs: at most one VM refresh runs against a host at a time, so that
 * refreshes do not pile up on one host's WS-Man service.
 */
public abstract class AbstractRefreshVirtualMachineOperation extends AbstractHypervDiscoveryOperation {
    /**
     * How long a waiting refresh sleeps before it looks at the host again.
     */
    private static final long LOCK_WAIT_INTERVAL_MS = 1000;

    /**
     * Hostnames that a VM refresh is working on, shared by every refresh operation in the process.
     */
    private static final Set<String> BUSY_HOSTS = new HashSet<>();

    @Autowired
    protected VirtualMachineService virtualMachineService;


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
}
