package com.company.product.hypervisors.hyperv.discovery.core.exception;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

/**
 * The Hyper-V host of a discovery item is already in the inventory under another discovery item, which
 * this exception carries.
 */
public class DuplicateHypervHostException extends Exception {

    private final HypervDiscoveryItem existingDi;

    public DuplicateHypervHostException(HypervDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public HypervDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
