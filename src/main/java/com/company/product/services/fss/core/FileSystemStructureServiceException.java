/*
 * Exception thrown by this service, for example when the bundled shell script cannot be read; each
 * constructor forwards to GenericServiceException.
 */
package com.company.product.services.fss.core;

import com.company.product.services.core.service.GenericServiceException;

public class FileSystemStructureServiceException extends GenericServiceException {
    public FileSystemStructureServiceException() {
    }

    public FileSystemStructureServiceException(String message) {
        super(message);
    }

    public FileSystemStructureServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used to wrap an IOException from reading the script.
     */
    public FileSystemStructureServiceException(Throwable cause) {
        super(cause);
    }
}
