package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

/**
 * The physical machine of a discovery item is already in the inventory under another discovery item, which
 * this exception carries.
 */
public class DuplicatePhysicalMachineException extends Exception {

    private final PhysicalDiscoveryItem existingDi;

    public DuplicatePhysicalMachineException(PhysicalDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public PhysicalDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
