package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Entry point of Proxmox discovery: managing discovery items, refreshing them, and accounting
 * the VMs and savepoints that jobs create.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProxmoxDiscoveryService {

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private GenericResolver gr;

    /**
     * Throwable is caught, so Errors are also wrapped in ProxmoxDiscoveryServiceException.
     */
    public ProxmoxDiscoveryItem create(CreateProxmoxDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public ProxmoxDiscoveryItem update(UpdateProxmoxDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike create and update, exceptions from rollback are not wrapped again.
     */
    public void rollback(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        manageDiscoveryItemOperation.rollback(di);
    }

    /**
     * In async mode only the enqueue is covered here; failures inside the task reach the caller
     * through request.failure. In sync mode neither success nor failure is called.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("proxmox.services.inventory.task.discovery"), BasicAccountInfo.create(), taskContext -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws ProxmoxDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }

    /**
     * Adds the snapshots a replication created on the replica as its savepoints.
     */
    public void accountSavepoints(AccountSavepointsRequest request) throws ProxmoxDiscoveryServiceException {
        snapshotService.accountSavepoints(request);
    }

    /**
     * FULL deletes the VM on its node first; both types then remove it from the inventory.
     */
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws ProxmoxDiscoveryServiceException {
        if (request.getDestroyType() == DestroyVirtualMachineRequest.DESTROY_TYPE.FULL) {
            virtualMachineService.destroyVm(request.getVirtualMachine());
        }
        try {
            gr.write(() -> virtualMachineService.remove(gr.reattach(request.getVirtualMachine()), true));
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
