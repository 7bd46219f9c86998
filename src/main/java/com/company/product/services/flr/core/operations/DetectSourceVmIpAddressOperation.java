package com.company.product.services.flr.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the first IP address of a VM.
 */
@Component
public class DetectSourceVmIpAddressOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Null when the VM is unknown or reports no address.
     */
    public String run(String vid) throws ItemRecoveryServiceException {
        try {
            Object item = InventoryUtils.get(gr, vid);
            if (!(item instanceof VirtualMachine vm) || vm.getIpAddresses() == null || vm.getIpAddresses().isEmpty()) {
                return null;
            }
            return vm.getIpAddresses().get(0);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
