package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The entry point of VMware discovery for other services: adds single VMs that a job created to
 * the inventory and takes VMs out of it. When a tenant is enabled after a restart or an import, it
 * refreshes the vCenters and ESXi hosts whose refresh the stop cut short (or all of them after an
 * import).
 */
@Service("vmwareDiscoveryService")
public class VmwareDiscoveryService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    @Lazy
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isStartup() && !request.isImport()) {
            return;
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                taskExecutorService.queue(Lang.get("vmware.services.discovery.task.refresh.interrupted"),
                        BasicAccountInfo.createSystem(), factory -> refreshInterruptedDiscoveryItems(request.isImport()));
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    /**
     * Each item is refreshed on its own; a locked item is skipped and a failure goes to the alarms
     * of the item.
     */
    public void refreshInterruptedDiscoveryItems(boolean all) {
        List<VmwareDiscoveryItem> items = new ArrayList<>();
        try {
            for (VmwareDiscoveryItem di : gr.getAll(VmwareDiscoveryItem.class)) {
                if (all || StateInfo.STATUS.getIntermediateStates().contains(di.getStateInfo().getStatus())) {
                    items.add(di);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return;
        }

        for (VmwareDiscoveryItem di : items) {
            RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            itemRequest.setAsync(false);
            itemRequest.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
            itemRequest.setSkipOnLockFail(true);
            try {
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Discovers the VM of the MOR id in the datacenter at once and adds it to the inventory.
     */
    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request)
            throws VmwareDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }

    /**
     * Removes the VM from the inventory; a destroy type other than INVENTORY_ONLY also deletes it on
     * its host first.
     */
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try {
            if (request.getDestroyType() != DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY) {
                virtualMachineService.destroyVm(request.getVirtualMachine());
            }
            gr.write(() -> virtualMachineService.remove(gr.reattach(request.getVirtualMachine()), true));
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
