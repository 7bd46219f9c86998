package com.company.product.hypervisors.vcloud.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.emulation.plugin.vcloud.discovery.VcloudDiscoveryEmulator;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshVappOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.AbstractInventoryOnlyHypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.version.VersionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The hypervisor discovery integration of VMware Cloud Director: a director is refreshed through the
 * refresh of its vApps (outside production mode by the emulated discovery, which finds new ones too),
 * source VMs and vApps through their refresh operations, and a director is removed through its
 * remove operation. vCloud VMs are not VMs of the hypervisor interfaces: they are not refreshed,
 * checked or powered one by one here.
 */
@Component
public class VcloudHypervisorDiscoveryIntegration extends AbstractInventoryOnlyHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private VappService vappService;
    @Autowired
    @Lazy
    private RefreshVappOperation refreshVappOperation;
    @Autowired
    @Lazy
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    @Lazy
    private VcloudDiscoveryEmulator vcloudDiscoveryEmulator;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> refresh((VcloudDiscoveryItem) request.getDiscoveryItem()));
    }

    private void refresh(VcloudDiscoveryItem di) throws Exception {
        if (!VersionService.isProductionMode()) {
            vcloudDiscoveryEmulator.emulateRefresh(di);
            return;
        }
        refreshVappOperation.run(vappService.getWithDiscoveryItem(di), () -> false);
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        refreshAll(request, VcloudDiscoveryItem.class);
    }

    /**
     * The VMs are refreshed grouped by their vCenter, then the vApps; other items are not vCloud
     * source items.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        run(() -> {
            List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine> vms = new ArrayList<>();
            List<Vapp> vapps = new ArrayList<>();
            for (SourceItem item : sourceItems) {
                if (item instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm) {
                    vms.add(vm);
                } else if (item instanceof Vapp vapp) {
                    vapps.add(vapp);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
            StopListener listener = stopListener == null ? () -> false : stopListener;
            if (!vms.isEmpty()) {
                refreshVirtualMachineOperation.run(new RefreshVirtualMachinesRequest().setVirtualMachines(vms).setStopListener(listener));
            }
            if (!vapps.isEmpty()) {
                refreshVappOperation.run(vapps, listener);
            }
        });
    }

    /**
     * A vCloud VM or vApp runs while its stored power state is on.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return call(() -> {
            Object item = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sourceItem));
            if (item instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm) {
                return vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON;
            } else if (item instanceof Vapp vapp) {
                return vapp.getPowerState() == VmSummaryProvider.POWER_STATE.ON;
            }
            throw new FeatureNotSupportedException();
        });
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        refreshOrphaned(reason, VcloudDiscoveryItem.class,
                () -> gr.getMultipleByAttribute(VcloudDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                        "stateInfo.status", StateInfo.STATUS.getIntermediateStates()),
                this::refresh);
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return collectSupportInformation(Host.class, host -> "",
                host -> gr.getMultipleByAttribute(com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine.class, null,
                        "host", host).size());
    }

    /**
     * The vCenter that runs the VM of the vid, by which its plugin jobs are cleaned up.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return call(() -> gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                Object item = InventoryUtils.getExisting(gr, vid);
                if (!(item instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm)) {
                    throw new FeatureNotSupportedException();
                }
                return (T) VcloudUtils.createHostInfo(vm.getVirtualCenter());
            }
        }));
    }
}
