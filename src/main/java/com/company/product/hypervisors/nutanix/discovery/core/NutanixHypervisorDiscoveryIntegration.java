package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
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
import com.company.product.utils.Utils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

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
 * The hypervisor discovery integration of Nutanix AHV: refreshes and removes Nutanix servers, and
 * refreshes, checks, powers and destroys single VMs through the Nutanix discovery service,
 * operations and services. Outside production mode these reach the emulated Prism that the
 * Nutanix API client stands in with, and a VM is accounted by the Nutanix discovery emulator.
 */
@Component
public class NutanixHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    @Lazy
    private NutanixDiscoveryService nutanixDiscoveryService;
    @Autowired
    @Lazy
    private VirtualMachineService virtualMachineService;
    @Autowired
    @Lazy
    private HostService hostService;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    @Lazy
    private NutanixTransporterHostService nutanixTransporterHostService;
    @Autowired
    @Lazy
    private TransporterService transporterService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            nutanixDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((NutanixDiscoveryItem) request.getDiscoveryItem()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Each server is refreshed in turn; the first failure ends the run.
     */
    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        for (NutanixDiscoveryItem di : gr.getAll(NutanixDiscoveryItem.class)) {
            RefreshRequest itemRequest = request.copyTo(new RefreshRequest());
            itemRequest.setDiscoveryItem(di);
            refresh(itemRequest);
        }
    }

    /**
     * The storage container takes the condition that reading it from Prism gives.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        if (!(storage instanceof StorageContainer)) {
            throw new FeatureNotSupportedException();
        }
        try {
            StorageContainer container = (StorageContainer) storage;
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            try {
                NutanixUtils.getStorageContainer(NutanixUtils.createApiClient(gr, container), container);
            } catch (Exception e) {
                condition = NutanixUtils.resolveContainerCondition(e);
            }
            Hierarchical.CONDITION found = condition;
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    StorageContainer local = gr.reattach(container);
                    local.setCondition(found);
                    return (T) gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Accounts the VM again as Prism reports it; a VM that Prism cannot give takes the condition
     * its failure tells and is answered as stored.
     */
    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine refresh(
            com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        if (!(virtualMachine instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException();
        }
        try {
            VirtualMachine vm = (VirtualMachine) virtualMachine;
            NutanixDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(vm).getDiscoveryItem();
                }
            });
            GetDtoUhuraVmConfigDTO nutanixVm;
            try {
                nutanixVm = NutanixUtils.getVm(gr, vm);
            } catch (Exception e) {
                virtualMachineService.setVmCondition(vm, NutanixUtils.resolveVmCondition(e), null);
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) gr.reattach(vm);
                    }
                });
            }
            return nutanixDiscoveryService.accountVirtualMachine(new AccountVirtualMachineRequest(nutanixVm, di)).getVm();
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        for (SourceItem item : sourceItems) {
            if (!(item instanceof VirtualMachine)) {
                throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
            }
            refresh((VirtualMachine) item, stopListener);
        }
    }

    @Override
    public boolean exists(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException {
        if (!(virtualMachine instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException();
        }
        try {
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
            NutanixDiscoveryItem di = (NutanixDiscoveryItem) discoveryItem;
            List<TransporterHost> transporters = nutanixTransporterHostService.getTransportersByDi(di);
            if (transporters.isEmpty()) {
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }
            boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(discoveryItem);
            List<String> skippedVidList = hostService.getByDiscoveryItem(di).stream().map(InventoryTypeService::toVid)
                    .collect(Collectors.toList());
            OperationCheckResponse result = null;
            for (TransporterHost th : transporters) {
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
            return new ListTransporterHostResponse(nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem) discoveryItem)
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
                for (TransporterHost host : nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem) request.getDiscoveryItem())) {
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
        SourceItem sourceItem = request.getVirtualMachine();
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        try {
            virtualMachineService.destroyVm((VirtualMachine) sourceItem);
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
            Collection<NutanixDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(NutanixDiscoveryItem.class)
                    : gr.getMultipleByAttribute(NutanixDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                            "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
            for (NutanixDiscoveryItem di : items) {
                if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                    continue;
                }
                RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                itemRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
                itemRequest.setSkipOnLockFail(true);
                try {
                    nutanixDiscoveryService.refresh(itemRequest);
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
        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (NutanixUtils.isNotAuthorizedException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, Utils.getDescription(cause));
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Transactional(readOnly = true)
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        if (!(virtualHost instanceof NutanixHost)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        return InventoryTypeService.toVid(gr.reattach((NutanixHost) virtualHost).getDiscoveryItem());
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        if (!(virtualCluster instanceof NutanixCluster)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        return gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_CLUSTER, virtualCluster);
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            virtualMachineService.setPowerState((VirtualMachine) request.getVirtualMachine(),
                    request.isPowerOn() ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF, false, null);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refreshVmPowerState(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException {
        try {
            virtualMachineService.refreshPowerState((VirtualMachine) virtualMachine);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * One entry per Nutanix node: its version, sockets and VMs.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            List<com.company.product.services.hypervisor.core.dto.HostInfo> hostInfoList = new ArrayList<>();
            gr.read(() -> {
                for (NutanixHost host : gr.getAll(NutanixHost.class)) {
                    hostInfoList.add(new com.company.product.services.hypervisor.core.dto.HostInfo().setHwVersion(host.getVersion())
                            .setSocketCount(host.getSocketCount() == null ? 0 : host.getSocketCount())
                            .setVmCount(virtualMachineService.countByHost(host)));
                }
            });
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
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
     * The Prism endpoint of the VM's server with the first transporter deployed on its cluster; a
     * vid that is not a Nutanix VM yields null.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Identifiable item = InventoryUtils.get(gr, vid);
                    if (!(item instanceof VirtualMachine)) {
                        return null;
                    }
                    NutanixDiscoveryItem di = ((VirtualMachine) item).getDiscoveryItem();
                    List<TransporterHost> transporters = nutanixTransporterHostService.getTransportersByDi(di);
                    return (T) new HostInfo(di.getName(), di.getHost(), di.getPort(), false,
                            NutanixPluginDtoHelperService.toPluginType(transporters.isEmpty() ? null : transporters.getFirst()));
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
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
}
