package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshHypervHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshHypervHostOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The hypervisor discovery of Hyper-V: hosts and clusters are refreshed and removed, and their VMs,
 * paths and hosts refreshed, checked, powered and destroyed through the Hyper-V discovery services
 * and operations. Outside production mode no call reaches a Hyper-V host: a VM is checked, powered
 * and destroyed as the inventory holds it, as the emulated discovery refresh does.
 */
@Component
public class HypervHypervisorDiscoveryIntegration extends AbstractHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    @Lazy
    private VirtualMachineService virtualMachineService;
    @Autowired
    @Lazy
    private HostService hostService;
    @Autowired
    @Lazy
    private PathService pathService;
    @Autowired
    @Lazy
    private RefreshHypervHostOperation refreshHypervHostOperation;
    @Autowired
    @Lazy
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    @Lazy
    private HypervTransporterHostService hypervTransporterHostService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> hypervDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                .setDiscoveryItem((HypervDiscoveryItem) request.getDiscoveryItem())));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        refreshAll(request, HypervDiscoveryItem.class);
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        return call(() -> pathService.refresh((Path) storage));
    }

    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine refresh(
            com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        return call(() -> {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest((VirtualMachine) virtualMachine, stopListener));
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    VirtualMachine local = gr.reattach((VirtualMachine) virtualMachine);
                    local.getHost().getDiscoveryItem().getName(); // preloading
                    return (T) local;
                }
            });
        });
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        for (SourceItem item : sourceItems) {
            refresh((VirtualMachine) item, stopListener);
        }
    }

    @Override
    public boolean exists(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException {
        return exists(virtualMachine, vm -> virtualMachineService.exists((VirtualMachine) vm));
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return isRunning(sourceItem, VirtualMachine.class, virtualMachineService::isRunning);
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    /**
     * The hosts a transporter is deployed for are skipped in its check.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return canRemoveTransporters(discoveryItem, () -> hypervTransporterHostService.getTransportersByDi((HypervDiscoveryItem) discoveryItem),
                th -> hypervTransporterHostService.getHypervHosts(th).stream().map(InventoryTypeService::toVid).collect(Collectors.toList()));
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        return getAssignedTransporters(() -> hypervTransporterHostService.getTransportersByDi((HypervDiscoveryItem) discoveryItem));
    }

    /**
     * The transporters of the item, when asked for, are removed before the item.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeTransporters(request, () -> hypervTransporterHostService.getTransportersByDi((HypervDiscoveryItem) request.getDiscoveryItem()));
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    /**
     * The VM is deleted on its host with its disk files and leaves the inventory; outside production
     * mode it only leaves the inventory.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> hypervDiscoveryService.destroyVirtualMachine(new com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest()
                .setVirtualMachine((VirtualMachine) request.getVirtualMachine())
                .setDestroyType(VersionService.isProductionMode()
                        ? com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.FULL
                        : com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY)));
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        refreshOrphaned(reason, HypervDiscoveryItem.class,
                () -> gr.getMultipleByAttribute(HypervDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                        "stateInfo.status", StateInfo.STATUS.getIntermediateStates()),
                di -> hypervDiscoveryService.refresh(orphanedRefreshRequest(new RefreshDiscoveryItemRequest().setDiscoveryItem(di))));
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        return call(() -> {
            refreshHypervHostOperation.run(new RefreshHypervHostRequest((HypervHost) virtualHost));
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(virtualHost);
                }
            });
        });
    }

    @Transactional(readOnly = true)
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        return getDiFromVirtualHost(virtualHost, HypervHost.class);
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return call(() -> hostService.getByCluster((HypervCluster) virtualCluster));
    }

    /**
     * Outside production mode the VM takes the power state asked for in the inventory.
     */
    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        changeVmPowerState(request, VirtualMachine.class, VirtualMachine::setPowerState, vm -> virtualMachineService.powerOnVm(vm, false),
                vm -> virtualMachineService.powerOffVm(vm, false));
    }

    @Override
    public void refreshVmPowerState(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException {
        refresh(virtualMachine, null);
    }

    /**
     * One entry per Hyper-V host.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return collectSupportInformation(HypervHost.class, HypervHost::getVersion, host -> virtualMachineService.countByHost(host));
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
        String snapshotId = request.getSnapshotId();
        try {
            switch (request.getAction()) {
                case CREATE:
                    snapshotId = virtualMachineService.createSnapshot(vm, snapshotId, request.getDescription());
                    break;
                case DESTROY:
                    virtualMachineService.removeSnapshot(vm, snapshotId);
                    break;
                case REVERT:
                    virtualMachineService.revertVmToSnapshot(vm, snapshotId);
                    break;
                case CREATE_VOLATILE_OBJECT:
                    virtualMachineService.createSnapshotVolatileObject(vm, snapshotId);
                    break;
                case REPORT_VOLATILE_OBJECT_REMOVAL:
                    virtualMachineService.reportSnapshotVolatileObjectRemoval(vm, snapshotId);
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
        return new DoVmSnapshotActionResponse().setSnapshotId(snapshotId);
    }

    @Override
    public List<com.company.product.services.hypervisor.interfaces.VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable discoveryItem, String networkNames) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * The WinRM endpoint of the VM's discovery item with the transporter deployed on the VM's host;
     * a vid that is not a Hyper-V VM yields null.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return call(() -> gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable item = InventoryUtils.get(gr, vid);
                if (!(item instanceof VirtualMachine)) {
                    return null;
                }
                HypervDiscoveryItem di = ((VirtualMachine) item).getDiscoveryItem();
                TransporterHost transporter = hypervTransporterHostService.getTransporterOnHypervHost(((VirtualMachine) item).getHost());
                return (T) new HostInfo(di.getName(), di.getHost(), di.getPort(), false,
                        transporter == null ? null : HypervPluginDtoHelperService.toPluginType(gr, transporter));
            }
        }));
    }
}
