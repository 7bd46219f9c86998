/*
 * Refreshes one VMware virtual machine. run first resolves, inside gr.readAndReturn, the
 * connection info of the VM's datacenter discovery item and a merge context. It then waits for a
 * lock keyed by that host name and calls doRefresh only while holding it. doRefresh opens a
 * service instance, resolves the VM's condition, and either discovers the VM (through the fault
 * tolerance service for a fault tolerance primary, or by fetching its properties and passing them
 * to virtualMachineService) or records a non-normal condition with markAs. Every failure reaches
 * the caller as a VmwareDiscoveryServiceException, and the service instance and lock are released
 * in finally blocks.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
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
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Options;
import com.vmware.vim25.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is used to refresh a single vm on vmware discovery
 */
@Component(value = "VmwareRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {

    /**
     * Used for fault tolerance discovery and, for other VMs, to fetch the VM's properties and map
     * them by name.
     */
    @Autowired
    FaultToleranceService faultToleranceService;

    /**
     * Supplies the skip-tag-discovery flag that goes into the merge context.
     */
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    /**
     * Executes request {@link RefreshVirtualMachineRequest}.
     *
     * @param request request to run.
     * @throws VmwareDiscoveryServiceException if failure is occurred.
     */
    public void run(final RefreshVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        // Records whether the lock was actually obtained, so the finally block releases only a
        // lock this call holds; targetHostname stays null if createVmRefreshInfo fails before it
        // is set.
        boolean locked = false;
        String targetHostname = null;
        try {
            final Pair<VmwareHostInfo, MergeVmDiscoveryContext> info = createVmRefreshInfo(request.getVirtualMachine());
            targetHostname = info.getOne().getHost();
            // When waitForLock returns false the method returns without refreshing and without an
            // error; the request's stop listener is handed to the wait.
            if (!(locked = waitForLock(targetHostname, request.getStopListener()))) {
                return;
            }
            doRefresh(info.getOne(), info.getTwo(), request.getVirtualMachine());
        } catch (VmwareDiscoveryServiceException t) {
            // Rethrown as is, so the next catch does not wrap it a second time.
            throw t;
        } catch (Throwable t) {
            // Any other throwable, errors included, is wrapped so callers see a single exception
            // type.
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            if (locked) {
                releaseLock(targetHostname);
            }
        }
    }

    /**
     * Invokes refresh for given vm.
     * @param hostInfo host info (connection info)
     * @param context merge context (discovery info: tags, discovery item etc.)
     * @param vm target vm to be refreshed.
     * @throws Exception if failure is occurred.
     */
    private void doRefresh(
        final VmwareHostInfo hostInfo,
        final MergeVmDiscoveryContext context,
        final VirtualMachine vm
    ) throws Exception {
        // Declared outside the inner try so the outer finally can close it on every path once it
        // has been created.
        ServiceInstance si = null;
        try {
            VirtualMachine virtualMachine = gr.reattach(vm);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
            Hierarchical.CONDITION condition = null;
            // Logs the host's proxy info, prefixed with the VM being refreshed.
            alerter.l7info(
                Options.prefixedBy(new Identifiable[] {vm}),
                "vmware.refresh.virtual.machine.operation.proxy.transporter.info",
                hostInfo.getProxyHostInfo()
            );
            try {
                si = VmwareUtils.createServiceInstance(hostInfo);
                vmwareVm = VmwareUtils.createVm(virtualMachine.getMorId(), si);
                condition = VmwareUtils.resolveCondition(vmwareVm);
            } catch (Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                markAs(virtualMachine, condition);
                throw new VmwareDiscoveryServiceException(t);
            }
            // Only a NORMAL VM is discovered; any other resolved condition is simply stored
            // through markAs in the else branch.
            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    VirtualMachineConfigInfo config = vmwareVm.getConfig();
                    // A VM whose fault tolerance info is a primary config goes to
                    // discoverFaultToleranceVms with the service instance; a null config or any
                    // other ft info takes the plain property path.
                    if ((config != null) && (config.getFtInfo() instanceof FaultTolerancePrimaryConfigInfo)) {
                        faultToleranceService.discoverFaultToleranceVms(vmwareVm, context, si);
                    } else {
                        DiscoveryRequest request = new DiscoveryRequest(vmwareVm, context);
                        List<com.vmware.vim25.mo.VirtualMachine> vmList = Collections.singletonList(vmwareVm);
                        // Fetches properties for this single VM as a batch starting at index 0
                        // with size 1, then looks up the result by the VM's MOR value.
                        Map<String, ObjectContent> contentByMor = faultToleranceService.retrieveVmProperties(
                            si.getVimService(), si.getServiceContent().getPropertyCollector(), vmList, 0, 1
                        );
                        ObjectContent objContent = contentByMor.get(vmwareVm.getMOR().getValue());
                        if (objContent == null) {
                            // This exception is caught by the Throwable catch below, which marks
                            // the VM INACCESSIBLE and wraps it once more.
                            throw new VmwareDiscoveryServiceException(
                                "VM properties are not available: " + vmwareVm.getMOR().getValue()
                            );
                        }
                        Map<String, Object> valueByName = faultToleranceService.mapDynamicPropertyValueByName(
                            si.getServerConnection(), objContent
                        );
                        virtualMachineService.discover(valueByName, request);
                    }
                } catch (Throwable t) {
                    markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
                    throw new VmwareDiscoveryServiceException(t);
                }
            } else {
                markAs(virtualMachine, condition);
            }
        } finally {
            if (si != null) {
                // Closed in every outcome once created, including after discovery failures.
                si.close();
            }
        }
    }

    /**
     * Creates vmware host & merge discovery context for given vm.
     * @param vm source vm
     * @return resolved result info
     * @throws Exception if failure is occurred.
     */
    private Pair<VmwareHostInfo, MergeVmDiscoveryContext> createVmRefreshInfo(final VirtualMachine vm) throws Exception {
        // The closure runs inside gr.readAndReturn, and its result is cast unchecked to the pair
        // of host info and merge context; the VM is passed through gr.reattach before its
        // datacenter and discovery item are read.
        return (Pair<VmwareHostInfo, MergeVmDiscoveryContext>) gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine localVm = gr.reattach(vm);
                    Datacenter datacenter = localVm.getDatacenter();
                    VmwareDiscoveryItem discoveryItem = datacenter.getDiscoveryItem();
                    VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);
                    // The merge context carries the discovery item, the datacenter and whether tag
                    // discovery is skipped for that item.
                    return (T) new ImmutablePair<>(hostInfo, new MergeVmDiscoveryContext(
                        discoveryItem, datacenter, vmwareDiscoveryItemService.isSkipTagDiscovery(discoveryItem)
                    ));
                }
            });
    }

}
