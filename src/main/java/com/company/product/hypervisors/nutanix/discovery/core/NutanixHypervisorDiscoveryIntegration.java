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
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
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
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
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
public class NutanixHypervisorDiscoveryIntegration extends AbstractHypervisorDiscoveryIntegration {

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

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> nutanixDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                .setDiscoveryItem((NutanixDiscoveryItem) request.getDiscoveryItem())));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        refreshAll(request, NutanixDiscoveryItem.class);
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
        return call(() -> virtualMachineService.exists((VirtualMachine) virtualMachine));
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        return call(() -> virtualMachineService.isRunning((VirtualMachine) sourceItem));
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    /**
     * The hosts of the server are skipped in each check.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return canRemoveTransporters(discoveryItem, () -> nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem) discoveryItem),
                th -> hostService.getByDiscoveryItem((NutanixDiscoveryItem) discoveryItem).stream().map(InventoryTypeService::toVid)
                        .collect(Collectors.toList()));
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        return getAssignedTransporters(() -> nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem) discoveryItem));
    }

    /**
     * The transporters of the server, when asked for, are removed before the server.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeTransporters(request, () -> nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem) request.getDiscoveryItem()));
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        SourceItem sourceItem = request.getVirtualMachine();
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
        }
        run(() -> virtualMachineService.destroyVm((VirtualMachine) sourceItem));
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        refreshOrphaned(reason, NutanixDiscoveryItem.class,
                () -> gr.getMultipleByAttribute(NutanixDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                        "stateInfo.status", StateInfo.STATUS.getIntermediateStates()),
                di -> nutanixDiscoveryService.refresh(orphanedRefreshRequest(new RefreshDiscoveryItemRequest().setDiscoveryItem(di))));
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

    /**
     * A node is refreshed with the inventory of its server, which Prism gives as a whole; a server
     * that another refresh holds is left as it is.
     */
    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        if (!(virtualHost instanceof NutanixHost)) {
            throw new FeatureNotSupportedException();
        }
        return call(() -> {
            RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) ((NutanixHost) gr.reattach(virtualHost)).getDiscoveryItem();
                }
            }));
            request.setSkipOnLockFail(true);
            nutanixDiscoveryService.refresh(request);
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
        return getDiFromVirtualHost(virtualHost, NutanixHost.class);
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
        run(() -> virtualMachineService.setPowerState((VirtualMachine) request.getVirtualMachine(),
                request.isPowerOn() ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF, false, null));
    }

    @Override
    public void refreshVmPowerState(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException {
        run(() -> virtualMachineService.refreshPowerState((VirtualMachine) virtualMachine));
    }

    /**
     * One entry per Nutanix node.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return collectSupportInformation(NutanixHost.class, NutanixHost::getVersion, virtualMachineService::countByHost);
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
}
