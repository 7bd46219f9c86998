package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

/**
 * The ESXi host being added is already in the inventory, as the discovery item kept here.
 */
public class DuplicateEsxException extends Exception {

    private final VmwareDiscoveryItem existingDi;

    public DuplicateEsxException(VmwareDiscoveryItem existingDi) {
        super();
        this.existingDi = existingDi;
    }

    public VmwareDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
