package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshProxmoxHostRequest;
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
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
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
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The hypervisor discovery integration of Proxmox: refreshes and removes Proxmox servers, and
 * refreshes, checks, powers, snapshots and destroys single VMs, through the Proxmox discovery
 * service, operations and services. Outside production mode no Proxmox API call is made to refresh,
 * check or power a VM: the emulated VM is the one the inventory holds.
 */
@Component
public class ProxmoxHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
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
    @Autowired
    @Lazy
    private TransporterService transporterService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            proxmoxDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((ProxmoxDiscoveryItem) request.getDiscoveryItem()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Each item is refreshed in turn; the first failure ends the run.
     */
    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        for (ProxmoxDiscoveryItem di : gr.getAll(ProxmoxDiscoveryItem.class)) {
            RefreshRequest itemRequest = request.copyTo(new RefreshRequest());
            itemRequest.setDiscoveryItem(di);
            refresh(itemRequest);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            return refreshStorageOperation.run(storage);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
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
        try {
            if (!VersionService.isProductionMode()) {
                return InventoryUtils.get(gr, InventoryTypeService.toVid(virtualMachine)) != null;
            }
            return virtualMachineService.exists((VirtualMachine) virtualMachine);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        try {
            if (!VersionService.isProductionMode()) {
                return ((VirtualMachine) InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sourceItem))).getPowerState()
                        == VmSummaryProvider.POWER_STATE.ON;
            }
            return virtualMachineService.isRunning((VirtualMachine) sourceItem);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    /**
     * The first transporter that cannot be removed answers; the hosts of the server are skipped in
     * each check.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transporters = proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) discoveryItem);
            if (transporters.isEmpty()) {
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }
            boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(discoveryItem);
            OperationCheckResponse result = null;
            for (TransporterHost th : transporters) {
                List<String> skippedVidList = new ArrayList<>();
                for (ProxmoxHost host : proxmoxTransporterHostService.getProxmoxHosts(th)) {
                    skippedVidList.add(InventoryTypeService.toVid(host));
                }
                result = transporterService.canRemove(new CanRemoveTransporterRequest()
                        .setTransporterHost(th).setSkippedVidList(skippedVidList).setFromMasterTenant(fromMasterTenant));
                if (!result.isCanProceed()) {
                    return result;
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        try {
            return new ListTransporterHostResponse(proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) discoveryItem)
                    .stream().filter(MultiTenantUtils::isAssignedTransporter).map(TransporterHost::getMasterTenantVid)
                    .collect(Collectors.toList()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The transporters of the server, when asked for, are removed one by one before the server.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        try {
            if (request.isRemoveTransporter()) {
                for (TransporterHost host : proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) request.getDiscoveryItem())) {
                    RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host)
                            .setDestroy(request.isUninstallTransporter());
                    removeTransporterRequest.setAsync(false);
                    transporterService.remove(removeTransporterRequest);
                }
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            proxmoxDiscoveryService.destroyVirtualMachine(new com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest()
                    .setVirtualMachine((VirtualMachine) request.getVirtualMachine()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * On import every server is refreshed, otherwise those left in an intermediate status; servers
     * assigned from the master tenant are skipped, and a failure of one is only alerted.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            Collection<ProxmoxDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(ProxmoxDiscoveryItem.class)
                    : proxmoxDiscoveryItemService.getInIntermediateStatuses();
            for (ProxmoxDiscoveryItem di : items) {
                if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                    continue;
                }
                RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                itemRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
                itemRequest.setSkipOnLockFail(true);
                try {
                    proxmoxDiscoveryService.refresh(itemRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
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
        if (!(virtualHost instanceof ProxmoxHost)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        return InventoryTypeService.toVid(gr.reattach((ProxmoxHost) virtualHost).getDiscoveryItem());
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        try {
            return hostService.getByCluster((ProxmoxCluster) virtualCluster);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Outside production mode the emulated VM takes the power state asked for in the inventory.
     */
    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            if (!VersionService.isProductionMode()) {
                gr.write(() -> gr.reattach(vm).setPowerState(request.isPowerOn()
                        ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF));
            } else if (request.isPowerOn()) {
                virtualMachineService.powerOnVm(vm, false);
            } else {
                virtualMachineService.powerOffVm(vm, false);
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refreshVmPowerState(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException {
        refresh(virtualMachine, null);
    }

    /**
     * One entry per Proxmox node: its version, sockets and VMs.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            List<com.company.product.services.hypervisor.core.dto.HostInfo> hostInfoList = new ArrayList<>();
            gr.read(() -> {
                for (ProxmoxHost host : gr.getAll(ProxmoxHost.class)) {
                    hostInfoList.add(new com.company.product.services.hypervisor.core.dto.HostInfo().setHwVersion(host.getVersion())
                            .setSocketCount(host.getSocketCount() == null ? 0 : host.getSocketCount())
                            .setVmCount(gr.getInstanceCount(VirtualMachine.class, null, "host", host)));
                }
            });
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * A snapshot that cannot be created, removed or reverted to fails the call.
     */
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
        try {
            return new ArrayList<>(getVirtualMachinesOperation.run(request));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void destroyNetwork(Identifiable discoveryItem, String networkNames) throws HypervisorDiscoveryServiceException {
        try {
            networkService.destroyNetwork(new DestroyNetworkRequest());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public HostInfo getHostInfoByVid(String hostUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isUsedAsTemporaryVm(String itemUuid, String virtualMachineName) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String sourceItemUuid) {
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            return new ArrayList<>(proxmoxDiscoveryItemService.getByProxyTransporter(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        return getDiscoveryItemsViaProxyTransporter(proxyTransporter).size();
    }
}
