package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by TagService methods.
 */
public class TagServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public TagServiceException(final Throwable cause) {
        super(cause);
    }

    public TagServiceException(final String message) {
        super(message);
    }
}
