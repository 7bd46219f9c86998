/*
 * Checked exception raised when a VME manager already exists; it carries that existing discovery
 * item, which callers read through getExistingItem.
 */
package com.company.product.hypervisors.vme.discovery.core.exception;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;

/**
 * Duplicate exception for when VME manager already exists
 */
public class VmeDuplicateManagerException extends Exception {
    private final VmeDiscoveryItem existingItem;

    public VmeDuplicateManagerException(VmeDiscoveryItem existingItem) {
        this.existingItem = existingItem;
    }

    public VmeDiscoveryItem getExistingItem() {
        return existingItem;
    }
}
