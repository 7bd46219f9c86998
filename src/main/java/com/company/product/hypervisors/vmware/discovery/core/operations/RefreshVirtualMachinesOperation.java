/*
 * Refreshes a list of VMware virtual machines grouped by datacenter. createVmRefreshInfo builds,
 * inside gr.readAndReturn, one entry per datacenter id that holds connection info, a merge context
 * and that datacenter's VMs. run takes each group in turn under a lock keyed by its host name and
 * calls doRefresh. doRefresh opens one service instance per group, fetches VM properties in
 * batches of 100, and either discovers each NORMAL VM or records its condition with markAs, so a
 * failure on one VM marks only that VM. The first group-level failure is rethrown after the loop,
 * and the stop listener can end a group's VM loop early.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is used to refresh list of vms by vms on vmware discovery
 */
@Component(value = "VmwareRefreshVirtualMachinesOperation")
public class RefreshVirtualMachinesOperation extends AbstractRefreshVirtualMachineOperation {

    /**
     * Fetches batched VM properties and maps each VM's properties by name for discovery.
     */
    @Autowired
    private FaultToleranceService faultToleranceService;

    private final VmwareDiscoveryItemService vmwareDiscoveryItemService;

    /**
     * The injected service gives the skip-tag-discovery flag for each datacenter's merge context.
     */
    public RefreshVirtualMachinesOperation(final VmwareDiscoveryItemService vmwareDiscoveryItemService) {
        this.vmwareDiscoveryItemService = vmwareDiscoveryItemService;
    }

    /**
     * Executes request {@link RefreshVirtualMachinesRequest}.
     *
     * @param request request to run.
     * @throws VmwareDiscoveryServiceException if failure is occurred.
     */
    public void run(final RefreshVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
        try {
            // Keys are datacenter ids; this HashMap's iteration order is unspecified, so the order
            // in which datacenters are refreshed is not fixed.
            Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> datacenterToVmList =
                createVmRefreshInfo(request.getVirtualMachines());
            VmwareDiscoveryServiceException failure = null;
            for (Long datacenterId : datacenterToVmList.keySet()) {
                // Reset for each datacenter so the finally block releases only the lock taken for
                // this group's host.
                boolean locked = false;
                Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info =
                    datacenterToVmList.get(datacenterId);
                VmwareHostInfo hostInfo = info.getOne();
                try {
                    // When a lock is not obtained, the loop stops at once and the remaining
                    // datacenters are not refreshed.
                    if (!(locked = waitForLock(hostInfo.getHost(), request.getStopListener()))) {
                        break;
                    }
                    doRefresh(hostInfo, info.getTwo(), info.getThree(), request.getStopListener());
                } catch (VmwareDiscoveryServiceException e) {
                    // A group failure is logged and the loop moves on to the next datacenter; an
                    // exception of any other type from doRefresh is not caught here and leaves the
                    // loop, reaching the outer catch after the finally releases the lock.
                    alerter.error(e);
                    if (failure == null) {
                        // Keep the first failure and rethrow it once all datacenters are processed
                        failure = e;
                    }
                } finally {
                    if (locked) {
                        releaseLock(hostInfo.getHost());
                    }
                }
            }
            // Groups before and after the failing one have already been processed; if the loop
            // ended on a lock that was not obtained, any failure recorded earlier is still thrown
            // here.
            if (failure != null) {
                throw failure;
            }
        } catch (VmwareDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            // Wraps any other throwable so callers see one exception type.
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Invokes refresh for given vms.
     *
     * @param hostInfo host info (connection info)
     * @param context  merge context (discovery info: tags, discovery item etc.)
     * @param vmList   target vms to be refreshed.
     * @throws Exception if failure is occurred.
     */
    private void doRefresh(
        final VmwareHostInfo hostInfo,
        final MergeVmDiscoveryContext context,
        final List<VirtualMachine> vmList,
        final StopListener stopListener
    ) throws Exception {
        // One service instance serves every VM of the group and is closed in the outer finally.
        ServiceInstance si = null;
        try {
            Hierarchical.CONDITION condition = null;
            try {
                alerter.l7info(
                    "vmware.refresh.virtual.machine.operation.proxy.transporter.info",
                    hostInfo.getProxyHostInfo()
                );
                si = VmwareUtils.createServiceInstance(hostInfo);
            } catch (Throwable t) {
                // If the connection cannot be made, every VM in the group is marked INACCESSIBLE
                // and the group fails with an exception that run records.
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                markAs(vmList, condition);
                throw new VmwareDiscoveryServiceException(t);
            }
            Map<String, ObjectContent> contentByMor = null;
            // Start index of the batch whose properties are in contentByMor; -1 means no batch is
            // loaded yet, so the first NORMAL VM triggers a fetch.
            int loadedBatchStart = -1;
            // Number of VMs whose properties are fetched in one property collector call.
            int collectVmBatchSize = 100;
            List<com.vmware.vim25.mo.VirtualMachine> vmListNew = new ArrayList<>();
            // Handles for all VMs are built up front so index i in vmListNew matches vmList; an
            // exception here is not caught per VM and fails the whole group.
            for (VirtualMachine vm : vmList) {
                vm = gr.reattach(vm);
                vmListNew.add(VmwareUtils.createVm(vm.getMorId(), si));
            }
            // The stop listener is checked before each VM; once it reports stopped, the remaining
            // VMs are left untouched, neither refreshed nor marked.
            for (int i = 0; (i < vmListNew.size()) && ((stopListener == null) || !stopListener.isStopped()); i++) {
                VirtualMachine virtualMachine = gr.reattach(vmList.get(i));
                com.vmware.vim25.mo.VirtualMachine vmwareVm = vmListNew.get(i);
                try {
                    condition = VmwareUtils.resolveCondition(vmwareVm);
                } catch (Throwable t) {
                    alerter.error(t);
                    // Only this vm is marked; the remaining vms are still refreshed
                    condition = Hierarchical.CONDITION.INACCESSIBLE;
                    markAs(virtualMachine, condition);
                    continue;
                }
                if (condition == Hierarchical.CONDITION.NORMAL) {
                    try {
                        // Rounds i down to its batch start: with size 100, i = 234 gives 234 - 34
                        // = 200, so VMs 200 to 299 share one fetch.
                        int batchStart = i - (i % collectVmBatchSize);
                        if (batchStart != loadedBatchStart) {
                            loadedBatchStart = batchStart;
                            // Cleared before the fetch so that, if the fetch throws, later VMs of
                            // the same batch find no content and are marked INACCESSIBLE instead
                            // of reading properties from the previous batch; loadedBatchStart is
                            // already updated, so the failed batch is not fetched again.
                            contentByMor = Collections.emptyMap();
                            contentByMor = faultToleranceService.retrieveVmProperties(
                                si.getVimService(),
                                si.getServiceContent().getPropertyCollector(),
                                vmListNew,
                                batchStart,
                                collectVmBatchSize
                            );
                        }
                        ObjectContent objContent = contentByMor.get(vmwareVm.getMOR().getValue());
                        // A VM missing from the batch result is marked INACCESSIBLE without
                        // failing the group.
                        if (objContent == null) {
                            markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
                        } else {
                            DiscoveryRequest request = new DiscoveryRequest(vmwareVm, context);
                            Map<String, Object> valueByName =
                                faultToleranceService.mapDynamicPropertyValueByName(si.getServerConnection(), objContent);
                            virtualMachineService.discover(valueByName, request);
                        }
                    } catch (Throwable t) {
                        // Discovery errors are logged and mark only this VM, then the loop goes on
                        // to the next one.
                        alerter.error(t);
                        markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
                    }
                } else {
                    // A non-normal condition is stored as resolved.
                    markAs(virtualMachine, condition);
                }
            }
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Creates vmware host & merge discovery context for given vms.
     *
     * @param virtualMachines source vms
     * @return resolved result info
     * @throws Exception if failure is occurred.
     */
    private Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> createVmRefreshInfo(
        final List<VirtualMachine> virtualMachines
    ) throws Exception {
        return (Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>>) (gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Built in one pass: the first VM seen for a datacenter creates its host info,
                    // merge context and list, and later VMs of the same datacenter are appended.
                    Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> datacenterToVmList =
                        new HashMap<>();
                    for (VirtualMachine vm : virtualMachines) {
                        vm = gr.reattach(vm);
                        Datacenter datacenter = vm.getDatacenter();
                        Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info =
                            datacenterToVmList.get(datacenter.getId());
                        if (info == null) {
                            VmwareDiscoveryItem discoveryItem = datacenter.getDiscoveryItem();
                            VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);
                            info = new ImmutableTriplet<>(hostInfo, new MergeVmDiscoveryContext(
                                discoveryItem, datacenter, vmwareDiscoveryItemService.isSkipTagDiscovery(discoveryItem)
                            ), new ArrayList<>());
                            datacenterToVmList.put(datacenter.getId(), info);
                        }
                        // The list holds the VM object returned by gr.reattach, not the caller's
                        // instance.
                        info.getThree().add(vm);
                    }
                    // The caller casts this map unchecked to its generic type.
                    return (T) datacenterToVmList;
                }
            }
        ));
    }
}
