package com.company.product.hypervisors.quobject.discovery.core.exception;

import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;

/**
 * Exception in case on an object storage endpoint has access
 * to the same account already defined by another discovery item.
 */
public class QuObjectDuplicateAccountException extends Exception {

    /**
     * discovery item the reported account is associated with.
     */
    private final QuObjectDiscoveryItem existingDi;

    /**
     * Holds the discovery item that already has the account. No message or cause is set, so that
     * item is the only detail carried.
     */
    public QuObjectDuplicateAccountException(final QuObjectDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    /**
     * @return Discovery item stored for the existing authentication.
     */
    public QuObjectDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
