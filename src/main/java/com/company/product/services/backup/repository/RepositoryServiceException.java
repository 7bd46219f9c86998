package com.company.product.services.backup.repository;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when an operation on backup repositories fails.
 */
public class RepositoryServiceException extends GenericServiceException {

    public RepositoryServiceException(String message) {
        super(message);
    }

    public RepositoryServiceException(Throwable cause) {
        super(cause);
    }

    public RepositoryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
