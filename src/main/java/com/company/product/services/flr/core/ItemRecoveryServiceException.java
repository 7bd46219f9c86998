package com.company.product.services.flr.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when an item recovery operation fails.
 */
public class ItemRecoveryServiceException extends GenericServiceException {

    public ItemRecoveryServiceException() {
        super();
    }

    public ItemRecoveryServiceException(String message) {
        super(message);
    }

    public ItemRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public ItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
