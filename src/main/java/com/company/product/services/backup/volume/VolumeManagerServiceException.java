package com.company.product.services.backup.volume;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when repository volumes cannot be managed.
 */
public class VolumeManagerServiceException extends GenericServiceException {

    public VolumeManagerServiceException(String message) {
        super(message);
    }

    public VolumeManagerServiceException(Throwable cause) {
        super(cause);
    }

    public VolumeManagerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
