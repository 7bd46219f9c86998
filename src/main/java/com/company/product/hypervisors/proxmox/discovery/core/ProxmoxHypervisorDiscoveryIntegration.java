package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.emulation.plugin.proxmox.discovery.ProxmoxDiscoveryEmulator;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshProxmoxHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshProxmoxHostOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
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
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The hypervisor discovery integration of Proxmox: refreshes and removes Proxmox servers, and
 * refreshes, checks, powers, snapshots and destroys single VMs, through the Proxmox discovery
 * service, operations and services. Outside production mode no Proxmox API call is made to refresh,
 * check, power, snapshot or destroy a VM: the emulated VM is the one the inventory holds, with the
 * snapshots the emulated Proxmox keeps of it.
 */
@Component
public class ProxmoxHypervisorDiscoveryIntegration extends AbstractHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private ProxmoxDiscoveryService proxmoxDiscoveryService;
    @Autowired
    @Lazy
    private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;
    @Autowired
    @Lazy
    private VirtualMachineService virtualMachineService;
    @Autowired
    @Lazy
    private HostService hostService;
    @Autowired
    @Lazy
    private NetworkService networkService;
    @Autowired
    @Lazy
    private RefreshProxmoxHostOperation refreshProxmoxHostOperation;
    @Autowired
    @Lazy
    private RefreshStorageOperation refreshStorageOperation;
    @Autowired
    @Lazy
    private GetVirtualMachinesOperation getVirtualMachinesOperation;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    @Lazy
    private ProxmoxTransporterHostService proxmoxTransporterHostService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> proxmoxDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                .setDiscoveryItem((ProxmoxDiscoveryItem) request.getDiscoveryItem())));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        refreshAll(request, ProxmoxDiscoveryItem.class);
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        return call(() -> refreshStorageOperation.run(storage));
    }

    /**
     * Accounts the VM again from its configuration on its node and answers it as stored.
     */
    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine refresh(
            com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        try {
            VirtualMachine vm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    VirtualMachine local = gr.reattach((VirtualMachine) virtualMachine);
                    local.getHost().getDiscoveryItem().getName(); // preloading
                    return (T) local;
                }
            });
            if (!VersionService.isProductionMode()) {
                return vm;
            }
            VirtualMachineConfig config = ProxmoxUtils.createVm(gr, vm);
            return proxmoxDiscoveryService.accountVirtualMachine(
                    new AccountVirtualMachineRequest(config, vm.getHost(), vm.getHost().getDiscoveryItem())
                            .setReplica(Boolean.TRUE.equals(vm.getIsReplica())).setStopListener(stopListener)).getVm();
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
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
        return canRemoveTransporters(discoveryItem, () -> proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) discoveryItem),
                th -> proxmoxTransporterHostService.getProxmoxHosts(th).stream().map(InventoryTypeService::toVid).collect(Collectors.toList()));
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        return getAssignedTransporters(() -> proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) discoveryItem));
    }

    /**
     * The transporters of the server, when asked for, are removed before the server.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeTransporters(request, () -> proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) request.getDiscoveryItem()));
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> proxmoxDiscoveryService.destroyVirtualMachine(new com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest()
                .setVirtualMachine((VirtualMachine) request.getVirtualMachine()).setDestroyType(VersionService.isProductionMode()
                        ? com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.FULL
                        : com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY)));
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        refreshOrphaned(reason, ProxmoxDiscoveryItem.class, proxmoxDiscoveryItemService::getInIntermediateStatuses,
                di -> proxmoxDiscoveryService.refresh(orphanedRefreshRequest(new RefreshDiscoveryItemRequest().setDiscoveryItem(di))));
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        Throwable root = Utils.getRootCause(cause);
        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (ProxmoxUtils.isNotAuthorizedException(cause) || ProxmoxUtils.isNotAuthorizedException(root)
                || ProxmoxUtils.isAccessForbiddenException(cause) || ProxmoxUtils.isAccessForbiddenException(root)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, Utils.getDescription(cause));
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            refreshProxmoxHostOperation.run(new RefreshProxmoxHostRequest((ProxmoxHost) virtualHost));
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(virtualHost);
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        return getDiFromVirtualHost(virtualHost, ProxmoxHost.class);
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return call(() -> hostService.getByCluster((ProxmoxCluster) virtualCluster));
    }

    /**
     * Outside production mode the emulated VM takes the power state asked for in the inventory.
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
     * One entry per Proxmox node.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return collectSupportInformation(ProxmoxHost.class, ProxmoxHost::getVersion,
                host -> gr.getInstanceCount(VirtualMachine.class, null, "host", host));
    }

    /**
     * A snapshot that cannot be created, removed or reverted to fails the call. Outside production
     * mode the emulated Proxmox takes, reverts to and removes the snapshot.
     */
    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
        String snapshotId = request.getSnapshotId();
        try {
            switch (request.getAction()) {
                case CREATE:
                    if (!VersionService.isProductionMode()) {
                        ProxmoxDiscoveryEmulator.takeSnapshot(vm.getUuid(), snapshotId);
                        break;
                    }
                    snapshotId = virtualMachineService.createSnapshot(vm, snapshotId, request.getDescription());
                    break;
                case DESTROY:
                    if (!VersionService.isProductionMode()) {
                        findEmulatedSnapshot(vm, snapshotId, true);
                        break;
                    }
                    virtualMachineService.removeSnapshot(vm, snapshotId);
                    break;
                case REVERT:
                    if (!VersionService.isProductionMode()) {
                        findEmulatedSnapshot(vm, snapshotId, false);
                        break;
                    }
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

    /**
     * A snapshot that the emulated VM does not have fails the call, as the Proxmox API does.
     */
    private static void findEmulatedSnapshot(VirtualMachine vm, String snapshotId, boolean remove) throws ProxmoxDiscoveryServiceException {
        if (!ProxmoxDiscoveryEmulator.findSnapshot(vm.getUuid(), snapshotId, remove)) {
            throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.vm.snapshot.not.found", vm.getName(), snapshotId));
        }
    }

    @Override
    public List<com.company.product.services.hypervisor.interfaces.VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request)
            throws HypervisorDiscoveryServiceException {
        return call(() -> new ArrayList<>(getVirtualMachinesOperation.run(request)));
    }

    @Override
    public void destroyNetwork(Identifiable discoveryItem, String networkNames) throws HypervisorDiscoveryServiceException {
        run(() -> networkService.destroyNetwork(new DestroyNetworkRequest()));
    }

    /**
     * The node of the VM with the transporter deployed to it; a vid that is not a Proxmox VM, or a
     * VM on no node, yields null.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return call(() -> gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable item = InventoryUtils.get(gr, vid);
                ProxmoxHost host = item instanceof VirtualMachine ? ((VirtualMachine) item).getHost() : null;
                if (host == null) {
                    return null;
                }
                TransporterHost th = proxmoxTransporterHostService.getTransporterOnProxmoxHost(host);
                return (T) new HostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), host.getDiscoveryItem().getPort(), false,
                        th == null ? null : ProxmoxPluginDtoHelperService.toPluginType(gr, th));
            }
        }));
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        return call(() -> new ArrayList<>(proxmoxDiscoveryItemService.getByProxyTransporter(proxyTransporter)));
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        return getDiscoveryItemsViaProxyTransporter(proxyTransporter).size();
    }
}
