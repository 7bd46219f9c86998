package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.operations.RemoveDiscoveryItemOperation;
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
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The hypervisor discovery integration of Microsoft 365: refreshes and removes Microsoft 365 accounts
 * through the Microsoft 365 discovery service and its remove operation. The items of an account
 * (mailboxes, OneDrives, sites, teams) are refreshed with their account, once per account. An
 * account has no hosts, VMs, storages or transporters of its own.
 */
@Component
public class Office365HypervisorDiscoveryIntegration extends AbstractHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private Office365DiscoveryService office365DiscoveryService;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> office365DiscoveryService.refresh(
                request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem((Office365DiscoveryItem) request.getDiscoveryItem())));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> office365DiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest())));
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    /**
     * Each account of the items is refreshed once, in the order its first item comes; a stop ends
     * the refresh before the next account.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        run(() -> {
            Map<Long, Office365DiscoveryItem> accounts = new LinkedHashMap<>();
            gr.read(() -> {
                for (SourceItem item : sourceItems) {
                    if (!(item instanceof DiscoveryItemAware)) {
                        throw new FeatureNotSupportedException();
                    }
                    Office365DiscoveryItem di = ((DiscoveryItemAware<Office365DiscoveryItem>) gr.reattach(item)).getDiscoveryItem();
                    accounts.putIfAbsent(di.getId(), di);
                }
            });
            for (Office365DiscoveryItem di : accounts.values()) {
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                office365DiscoveryService.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
            }
        });
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    /**
     * Microsoft 365 items never run.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    /**
     * An account has no transporters of its own, so none stands in the way of its removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getAssignedTransporters(Collections::emptyList);
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        refreshOrphaned(reason, Office365DiscoveryItem.class,
                () -> gr.getMultipleByAttribute(Office365DiscoveryItem.class, Restriction.withAlias("stateInfo"),
                        "stateInfo.status", StateInfo.STATUS.getIntermediateStates()),
                di -> office365DiscoveryService.refresh(orphanedRefreshRequest(new RefreshDiscoveryItemRequest().setDiscoveryItem(di))));
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    /**
     * Microsoft 365 has no hosts; support information lists none.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public void destroyNetwork(Identifiable discoveryItem, String networkNames) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    /**
     * A Microsoft 365 item lives in its tenant, on no host: its plugin jobs are cleaned up without
     * host information.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }
}
