/*
 * Wraps a failure from discovery service work in the shared GenericServiceException type, so
 * callers can catch it there.
 */
package com.company.product.hypervisors.quobject.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by QuObjectDiscoveryService methods.
 */
public class QuObjectDiscoveryServiceException extends GenericServiceException {

    /**
     * Takes only the cause, which goes unchanged to the parent constructor.
     */
    public QuObjectDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
