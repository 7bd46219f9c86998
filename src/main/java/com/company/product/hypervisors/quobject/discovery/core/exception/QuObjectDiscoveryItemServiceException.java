/*
 * Wraps a failure from discovery item service work in the shared GenericServiceException type.
 */
package com.company.product.hypervisors.quobject.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class QuObjectDiscoveryItemServiceException extends GenericServiceException {

    /**
     * Takes only the cause, handed to the parent.
     */
    public QuObjectDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
