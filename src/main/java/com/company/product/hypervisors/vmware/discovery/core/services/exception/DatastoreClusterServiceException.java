package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by DatastoreClusterService methods.
 */
public class DatastoreClusterServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public DatastoreClusterServiceException(final Throwable cause) {
        super(cause);
    }
}
