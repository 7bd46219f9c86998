package com.company.product.services.util.storage.core;

/**
 * A storage folder could not be made or is not registered. Unchecked, as most callers only
 * build paths from the folders.
 */
public class StorageFolderServiceException extends RuntimeException {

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
