/*
 * Refreshes stored virtual machines from vCenter, either one VM per request or a batch grouped by
 * virtual center. Each path first builds, inside gr.readAndReturn, the center's host info and a
 * MergeVmDiscoveryContext that maps each VM's getMorId value to its vApp. It then takes the lock
 * keyed by the center's host name, refreshes and releases the lock. Refreshing opens a
 * ServiceInstance, resolves each VM's condition, runs VirtualMachineService.discover for NORMAL
 * VMs and stores any other outcome through markAs. The single-VM path throws after recording a
 * failure, while the batch path records the failure and moves on.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Pair;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vcloud.discovery.core.call.DiscoverVmRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.version.VersionService;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshSourceItemOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * targetHostname stays null until the refresh info is built. If building fails, locked is
     * still false and the finally releases nothing.
     */
    public void run(RefreshVirtualMachineRequest request) throws VcloudDiscoveryServiceException {
        boolean locked = false;
        String targetHostname = null;
        try {
            Pair<VcloudHypervisorHostInfo, MergeVmDiscoveryContext> info = createVmRefreshInfo(request.getVirtualMachine());
            targetHostname = info.getOne().getHost();
            // When the lock is not obtained, the method returns without refreshing and without an
            // error.
            if (!(locked = waitForLock(targetHostname, request.getStopListener()))) return;
            doRefresh(info.getOne(), info.getTwo(), request.getVirtualMachine());
        } catch (VcloudDiscoveryServiceException e) {
            // Exceptions that are already of this type, including those doRefresh throws after
            // marking the VM, pass through unwrapped; every other failure is wrapped.
            throw e;
        } catch (Throwable e) {
            throw new VcloudDiscoveryServiceException(e);
        } finally {
            if (locked) releaseLock(targetHostname);
        }
    }

    public void run(RefreshVirtualMachinesRequest request) throws VcloudDiscoveryServiceException {
        try {
            Map<Long, Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> hostToVmList =
                    createVmRefreshInfo(request.getVirtualMachines());
            // Each virtual center is locked and refreshed on its own, so only one center's lock is
            // held at a time. A lock that is not obtained ends the run and skips the remaining
            // centers.
            for (Long vcId : hostToVmList.keySet()) {
                boolean locked = false;
                Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info = hostToVmList.get(vcId);
                VcloudHypervisorHostInfo hostInfo = info.getOne();
                try {
                    if (!(locked = waitForLock(hostInfo.getHost(), request.getStopListener()))) return;
                    doRefresh(hostInfo, info.getTwo(), info.getThree(), request.getStopListener());
                } finally {
                    if (locked) releaseLock(hostInfo.getHost());
                }
            }
        } catch (VcloudDiscoveryServiceException e) {
            throw e;
        } catch (Throwable e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    /**
     * Refreshes one VM over its own ServiceInstance, which the finally closes once it has been
     * created.
     */
    private void doRefresh(VcloudHypervisorHostInfo hostInfo, MergeVmDiscoveryContext context,
            VirtualMachine vm) throws Exception {
        ServiceInstance si = null;
        try {
            VirtualMachine virtualMachine = gr.reattach(vm);
            // Outside production mode the VM is marked NORMAL without contacting vCenter.
            if (!VersionService.isProductionMode()) {
                markAs(virtualMachine, Hierarchical.CONDITION.NORMAL);
                return;
            }

            com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
            Hierarchical.CONDITION condition = null;
            try {
                si = VcloudUtils.createServiceInstance(hostInfo);
                // createVm finds the VM on the opened instance by its stored getMorId value, and
                // resolveCondition decides whether full discovery runs.
                vmwareVm = VcloudUtils.createVm(virtualMachine.getMorId(), si);
                condition = VcloudUtils.resolveCondition(vmwareVm);
            } catch (Throwable e) {
                alerter.error(e);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                markAs(virtualMachine, condition);
                // Unlike the batch path, a connection or lookup failure is both recorded on the VM
                // and rethrown to the caller.
                throw new VcloudDiscoveryServiceException(e);
            }

            // Only a NORMAL condition triggers discovery; any other resolved condition is simply
            // stored on the VM.
            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    DiscoverVmRequest discoverVmRequest = new DiscoverVmRequest(vmwareVm, context);
                    virtualMachineService.discover(discoverVmRequest);
                } catch (Throwable e) {
                    markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
                    throw new VcloudDiscoveryServiceException(e);
                }
            } else {
                markAs(virtualMachine, condition);
            }
        } finally {
            if (si != null) si.close();
        }
    }

    /**
     * Refreshes all of one center's VMs over a single shared ServiceInstance, so one connection
     * serves the whole batch.
     */
    private void doRefresh(VcloudHypervisorHostInfo hostInfo, MergeVmDiscoveryContext context,
            List<VirtualMachine> vmList, StopListener stopListener) throws Exception {
        ServiceInstance si = null;
        try {
        	Hierarchical.CONDITION condition = null;
            // Outside production mode every VM in the list is marked NORMAL.
            if (!VersionService.isProductionMode()) {
                markAs(vmList, Hierarchical.CONDITION.NORMAL);
                return;
            }

            try {
                si = VcloudUtils.createServiceInstance(hostInfo);
            } catch (Throwable e) {
                // If the center cannot be reached, all its VMs are marked INACCESSIBLE and the
                // method returns normally, so run continues with the next center.
                alerter.error(e);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                markAs(vmList, condition);
                return;
            }

            for (VirtualMachine vm : vmList) {
                // check if STOP is requested before processing the next vm
                if (stopListener.isStopped()) return;

                VirtualMachine virtualMachine = gr.reattach(vm);
                com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
                try {
                    vmwareVm = VcloudUtils.createVm(virtualMachine.getMorId(), si);
                    condition = VcloudUtils.resolveCondition(vmwareVm);
                } catch (Throwable e) {
                    alerter.error(e);
                    condition = Hierarchical.CONDITION.INACCESSIBLE;
                    markAs(virtualMachine, condition);
                    continue;
                }

                if (condition == Hierarchical.CONDITION.NORMAL) {
                    try {
                        DiscoverVmRequest discoverVmRequest = new DiscoverVmRequest(vmwareVm, context);
                        virtualMachineService.discover(discoverVmRequest);
                    } catch (Throwable e) {
                        // Here a discovery failure only marks the VM INACCESSIBLE, without calling
                        // alerter, and nothing is thrown, so the loop continues.
                        markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
                    }
                } else {
                    markAs(virtualMachine, condition);
                }
            }
        } finally {
            if (si != null) si.close();
        }
    }

    /**
     * Builds refresh info for one VM: its center's host info and a context whose map holds only
     * this VM's getMorId value and vApp.
     */
    private Pair<VcloudHypervisorHostInfo, MergeVmDiscoveryContext> createVmRefreshInfo(
            final VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(vm);
                VirtualCenter vc = localVm.getVirtualCenter();
                VcloudDiscoveryItem discoveryItem = localVm.getDiscoveryItem();
                VcloudHypervisorHostInfo hostInfo = VcloudUtils.createHostInfo(vc);
                Map<String, Vapp> vmToVappMap = new HashMap<>();
                vmToVappMap.put(localVm.getMorId(), localVm.getVapp());
                return (T) new ImmutablePair<>(hostInfo, new MergeVmDiscoveryContext(discoveryItem, vmToVappMap));
            }
        });
    }

    /**
     * Groups VMs by virtual center id. For example, m1 and m2 on center 3 and m3 on center 5 give
     * {3: (host info, context with m1 and m2, [m1, m2]), 5: (host info, context with m3, [m3])}.
     * HashMap leaves the order of centers unspecified.
     */
    private Map<Long, Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> createVmRefreshInfo(
            final List<VirtualMachine> virtualMachines) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                Map<Long, Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> vcToVmList =
                        new HashMap<>();
                for (VirtualMachine vm : virtualMachines) {
                    // The loop variable is replaced by the object gr.reattach returns, so the
                    // center, morId and vApp are all read from that object.
                    vm = gr.reattach(vm);
                    VirtualCenter vc = vm.getVirtualCenter();

                    Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info = vcToVmList.get(vc.getId());
                    // The first VM seen for a center creates that center's host info and context.
                    // Every VM is added to its vApp map and its list.
                    if (info == null) {
                        VcloudDiscoveryItem discoveryItem = vc.getDiscoveryItem();
                        VcloudHypervisorHostInfo hostInfo = VcloudUtils.createHostInfo(vc);
                        Map<String, Vapp> vmToVappMap = new HashMap<>();
                        info = new ImmutableTriplet<>(hostInfo, new MergeVmDiscoveryContext(discoveryItem, vmToVappMap),
                                new ArrayList<>());
                        vcToVmList.put(vc.getId(), info);
                    }
                    // A VM listed twice gets a single map entry, because the key is the same, but
                    // appears twice in the list and is refreshed twice.
                    info.getTwo().getVmToVappMap().put(vm.getMorId(), vm.getVapp());
                    info.getThree().add(vm);
                }
                return (T) vcToVmList;
            }
        });
    }
}
