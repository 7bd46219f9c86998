/*
 * Refreshes the stored state of Hyper-V virtual machines, either one at a time or a list in order.
 * For each VM, doRun opens a Hyper-V service for its recorded host and holds a per-host lock
 * around doRefresh, releasing the lock only if it was taken. doRefresh looks the VM up by UUID. A
 * clustered VM that is not found gets its owner node refreshed and is looked up again on that
 * node. A VM that is found in the end is passed to VM discovery, and any other outcome is written
 * to the VM as its condition through markAs.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import static com.company.product.services.core.model.Hierarchical.CONDITION.NORMAL;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component("HypervRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {

    public void run(RefreshVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        doRun(request.getVirtualMachine(), request.getStopListener());
    }

    /**
     * VMs are refreshed in list order, and the first failure ends the loop, so VMs after it are
     * not refreshed. That failure is rethrown wrapped in HypervDiscoveryServiceException.
     */
    public void run(RefreshVirtualMachinesRequest request) throws HypervDiscoveryServiceException {
        try {
            for (VirtualMachine vm : request.getVirtualMachines()) {
                doRun(vm, request.getStopListener());
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private void doRun(VirtualMachine virtualMachine, StopListener stopListener) throws HypervDiscoveryServiceException {
        // locked and targetHostname live outside the try so the finally block can release exactly
        // the lock that was taken. A failure before the lock is acquired leaves locked false, so
        // nothing is released.
        boolean locked = false;
        String targetHostname = null;

        try {
            final VirtualMachine vm = gr.reattach(virtualMachine);

            // Outside production mode, just mark the VM as NORMAL without contacting the host...
            if (!VersionService.isProductionMode()) {
                markAs(vm, CONDITION.NORMAL);
                return;
            }

            final HypervService hypervService = HypervUtils.createHypervService(gr, vm);
            targetHostname = hypervService.getHost();

            // When waitForLock returns false, the VM is left unrefreshed and the method returns
            // without an error.
            locked = waitForLock(targetHostname, stopListener);
            if (!locked) return;

            doRefresh(vm, hypervService);

        } catch (HypervDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        } finally {
            if (locked) releaseLock(targetHostname);
        }

    }

    private void doRefresh(VirtualMachine vm, HypervService hypervService) throws HypervDiscoveryServiceException {

        // Refreshes the state of a single VM. A clustered VM that is not found on its recorded host is looked up
        // again on its current owner node before it is considered gone.

        try {
            // hypervVm stays null unless a lookup succeeds, and it is only used when condition
            // ends up NORMAL.
            Msvm_ComputerSystem hypervVm = null;
            CONDITION condition;

            // Attempt to look up VM on the host indicated at discovery time...
            try {
                hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
                condition = NORMAL;
            } catch (Throwable t) {
                alerter.error(t);
                condition = HypervUtils.resolveCondition(t);
                // The condition is written even for NOT_FOUND, so a clustered VM that is later
                // found on its owner node is first stored as NOT_FOUND.
                markAs(vm, condition);

                if (condition != CONDITION.NOT_FOUND) {
                    // Being 'not found' is tolerated here, as the VM may have moved to another node; any other error
                    // fails the refresh...
                    throw new HypervDiscoveryServiceException(t);
                }
            }

            // If a clustered VM was not found, refresh its owner node and, if that succeeded, look the VM up again
            // on that host...
            if (condition == CONDITION.NOT_FOUND && vm.getClustered()) {
                // If the owner node refresh returns false, condition stays NOT_FOUND and is
                // recorded below. Example: a clustered VM missing on its recorded node, whose
                // owner refresh succeeds and which is then found, ends as NORMAL and goes to
                // discovery. A non-clustered VM missing on its host skips this block and ends
                // stored as NOT_FOUND.
                if (virtualMachineService.refreshVmOwnerNode(vm)) {
                    try {
                        // A new service is created from the VM so the second lookup targets
                        // whatever host is recorded for the VM after its owner node was refreshed.
                        hypervService = HypervUtils.createHypervService(gr, vm);
                        hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
                        condition = NORMAL;
                    } catch (Throwable t) {
                        alerter.error(t);
                        condition = HypervUtils.resolveCondition(t);
                        markAs(vm, condition);

                        if (condition != CONDITION.NOT_FOUND) {
                            throw new HypervDiscoveryServiceException(t);
                        }
                    }
                }
            }

            // If the VM has been found in the end, run a discovery on it; otherwise record its condition.
            if (condition == CONDITION.NORMAL) {
                try {
                    // Copied into an effectively final local so the anonymous closure can capture
                    // it.
                    final Msvm_ComputerSystem finalHypervVm = hypervVm;
                    // The discovery request is built inside a read transaction, which reattaches
                    // the VM, its discovery item and its host. It is stamped with the current time
                    // as the discovery start.
                    final VmDiscoveryRequest discoveryRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            final VirtualMachine localVm = gr.reattach(vm);
                            final HypervDiscoveryItem di = gr.reattach(localVm.getDiscoveryItem());
                            final HypervHost host = gr.reattach(localVm.getHost());
                            final DateTime startTime = DatetimeUtils.getCurrentDatetime();
                            return (T) new VmDiscoveryRequest(di, host, finalHypervVm, startTime);
                        }
                    });

                    virtualMachineService.discover(discoveryRequest);
                } catch (Throwable t) {
                    // A failed discovery leaves the VM marked INACCESSIBLE before the error
                    // propagates.
                    markAs(vm, CONDITION.INACCESSIBLE);
                    throw new HypervDiscoveryServiceException(t);
                }
            } else {
                // Here condition is NOT_FOUND, the only non-NORMAL value that gets this far
                // without throwing.
                markAs(vm, condition);
            }

        } catch (HypervDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }

    }

    /**
     * Runs in its own write transaction and reattaches the VM, so the instance passed in may be
     * detached. It stamps the update time together with the condition.
     */
    private void markAs(final VirtualMachine vm, final CONDITION condition) throws Exception {
        gr.write(() -> {
            final VirtualMachine vmLocal = gr.reattach(vm);
            vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }

}
