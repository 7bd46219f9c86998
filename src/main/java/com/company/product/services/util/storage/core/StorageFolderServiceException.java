package com.company.product.services.util.storage.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A storage folder could not be made, found or cleaned.
 */
public class StorageFolderServiceException extends GenericServiceException {

    public StorageFolderServiceException(String message) {
        super(message);
    }

    public StorageFolderServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageFolderServiceException(Throwable cause) {
        super(cause);
    }
}
