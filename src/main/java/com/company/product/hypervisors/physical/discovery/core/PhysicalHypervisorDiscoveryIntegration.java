package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.AbstractInventoryOnlyHypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The hypervisor discovery integration of physical machines: refreshes, checks and removes them
 * through the physical discovery service. A machine is refreshed alone (before a job runs it); it is
 * no hypervisor host, has no power state that the product keeps, and the transporter on it stays
 * when its discovery item is removed.
 */
@Component
public class PhysicalHypervisorDiscoveryIntegration extends AbstractInventoryOnlyHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private PhysicalDiscoveryService physicalDiscoveryService;
    @Autowired
    @Lazy
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> physicalDiscoveryService.refresh(
                request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem((PhysicalDiscoveryItem) request.getDiscoveryItem())));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> physicalDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest())));
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        return call(() -> physicalDiscoveryService.refresh((PhysicalMachine) virtualMachine));
    }

    /**
     * The machines are refreshed one by one; a stop ends the refresh before the next machine.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        for (SourceItem item : sourceItems) {
            if (stopListener != null && stopListener.isStopped()) {
                return;
            }
            refresh((VirtualMachine) item, stopListener);
        }
    }

    /**
     * The product keeps no power state of a physical machine.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException());
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return physicalDiscoveryService.canRemove(discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemove(Credential credential) throws HypervisorDiscoveryServiceException {
        return physicalDiscoveryService.canRemove(credential);
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        physicalDiscoveryService.remove((PhysicalDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        run(() -> physicalDiscoveryService.refreshOrphanedDiscoveryItems(reason));
    }

    /**
     * Physical machines are no hypervisor hosts; support information lists none.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    /**
     * The machine of the vid, reached at the address of its discovery item through the transporter
     * on it, by which its plugin jobs are cleaned up; a vid that is not a physical machine yields
     * null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return call(() -> gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable item = InventoryUtils.get(gr, vid);
                if (!(item instanceof PhysicalMachine pm)) {
                    return null;
                }
                PhysicalDiscoveryItem di = pm.getDiscoveryItem();
                TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
                return (T) new HostInfo(di.getName(), di.getHost(), di.getSshPort(), false,
                        th == null ? null : PluginDtoHelperService.toPluginType(gr, th));
            }
        }));
    }
}
