package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The entry point of VMware discovery for other services: adds single VMs that a job created to
 * the inventory and takes VMs out of it.
 */
@Service("VmwareDiscoveryService")
public class VmwareDiscoveryService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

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
            if (request.getDestroyType() != null
                    && request.getDestroyType() != DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY) {
                virtualMachineService.destroyVm(request.getVirtualMachine());
            }
            gr.write(() -> virtualMachineService.remove(gr.reattach(request.getVirtualMachine()), true));
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
