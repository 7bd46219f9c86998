package com.company.product.services.flr.core.integration;

import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.savepoint.core.model.Savepoint;

/**
 * What item recovery needs from a hypervisor: the VM that a savepoint was taken from.
 */
public interface HypervisorRecoveryIntegration {

    /**
     * The VM that the savepoint was taken from, or null when none is found.
     */
    VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException;
}
