package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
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
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The hypervisor discovery integration of VMware: refreshes and removes vCenters and ESXi hosts,
 * and refreshes, checks, powers and destroys single VMs, through the VMware discovery operations and
 * services. The product creates no temporary VMs or storages on VMware hosts that discovery would
 * have to skip.
 */
@Component
public class VmwareHypervisorDiscoveryIntegration extends AbstractHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    @Lazy
    @Qualifier("VmwareRefreshDiscoveryItemOperation")
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    @Lazy
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    @Lazy
    private VirtualMachineService virtualMachineService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> refreshDiscoveryItemOperation.run(request.copyTo(new RefreshDiscoveryItemRequest())
                .setDiscoveryItem((VmwareDiscoveryItem) request.getDiscoveryItem())));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        refreshAll(request, VmwareDiscoveryItem.class);
    }

    /**
     * Reads the datastore's summary on its vCenter or ESXi host: its capacity and free space, and
     * whether it is accessible; a datastore that cannot be read is inaccessible.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        if (!(storage instanceof Datastore)) {
            throw new FeatureNotSupportedException();
        }
        Datastore datastore = (Datastore) storage;
        DatastoreSummary summary = null;
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, datastore)) {
            summary = new com.vmware.vim25.mo.Datastore(si.getServerConnection(), VmwareUtils.mor(datastore.getMorId(), "Datastore")).getSummary();
        } catch (Exception e) {
            alerter.error(e);
        }
        DatastoreSummary found = summary;
        return call(() -> gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Datastore local = gr.reattach(datastore);
                boolean accessible = found != null && !Boolean.FALSE.equals(found.isAccessible());
                if (found != null) {
                    local.setCapacity(found.getCapacity() == null ? 0L : found.getCapacity())
                            .setFreeSpace(found.getFreeSpace() == null ? 0L : found.getFreeSpace())
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                }
                local.setCondition(accessible ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
                return (T) gr.save(local);
            }
        }));
    }

    /**
     * Answers the VM as the refresh left it in the database.
     */
    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine refresh(
            com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        try {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest((VirtualMachine) virtualMachine, stopListener));
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(virtualMachine);
                }
            });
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
        return call(() -> virtualMachineService.exists((VirtualMachine) virtualMachine));
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return call(() -> virtualMachineService.isRunning((VirtualMachine) sourceItem));
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> vmwareDiscoveryService.destroyVirtualMachine(new com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest()
                .setVirtualMachine((VirtualMachine) request.getVirtualMachine())));
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        vmwareDiscoveryService.refreshInterruptedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason));
    }

    /**
     * Reads the host's connection state on its vCenter or ESXi host: a host that is not connected,
     * or cannot be read, is inaccessible.
     */
    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        if (!(virtualHost instanceof EsxHost)) {
            throw new FeatureNotSupportedException();
        }
        EsxHost host = (EsxHost) virtualHost;
        boolean connected = false;
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, host)) {
            HostRuntimeInfo runtime = VmwareUtils.createHostSystem(host.getMorId(), si).getRuntime();
            connected = runtime != null && runtime.getConnectionState() == HostSystemConnectionState.CONNECTED;
        } catch (Exception e) {
            alerter.error(e);
        }
        boolean reached = connected;
        return call(() -> gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost local = gr.reattach(host);
                local.setCondition(reached ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
                return (T) gr.save(local);
            }
        }));
    }

    @Transactional(readOnly = true)
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        return getDiFromVirtualHost(virtualHost, EsxHost.class);
    }

    @Transactional(readOnly = true)
    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "cluster", virtualCluster);
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            if (request.isPowerOn()) {
                virtualMachineService.powerOnVm((VirtualMachine) request.getVirtualMachine(), false);
            } else {
                virtualMachineService.powerOffVm((VirtualMachine) request.getVirtualMachine(), false);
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
     * One entry per ESXi host.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return collectSupportInformation(EsxHost.class, EsxHost::getTrackingKey, host -> gr.getInstanceCount(VirtualMachine.class, null, "host", host));
    }

    /**
     * Snapshots of the VM on vSphere, named by the snapshot id; a snapshot that vSphere failed to
     * take answers a failed response.
     */
    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
        String snapshotId = request.getSnapshotId();
        DoVmSnapshotActionResponse response = new DoVmSnapshotActionResponse().setSnapshotId(snapshotId);
        try {
            switch (request.getAction()) {
                case CREATE:
                    response.setFailed(!virtualMachineService.createSnapshot(vm, snapshotId, request.getDescription()));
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
        return response;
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
     * The vCenter or ESXi host that the item of the vid (a VM, a host, ...) was discovered on, with
     * the proxy transporter that reaches it; null for an item of no VMware host.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return call(() -> {
            VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Identifiable item = InventoryUtils.get(gr, vid);
                    return item instanceof DiscoveryItemAware && ((DiscoveryItemAware<?>) item).getDiscoveryItem() instanceof VmwareDiscoveryItem
                            ? (T) ((DiscoveryItemAware<?>) item).getDiscoveryItem() : null;
                }
            });
            return di == null ? null
                    : new HostInfo(di.getName(), di.getHost(), di.getPort(), false, VmwareUtils.toHostInfo(gr, di).getProxyHostInfo());
        });
    }
}
