/*
 * Checked exception for savepoint service failures that can carry a REPOSITORY_RESULT. Only the
 * two constructors that take that value store it; every other constructor sets it to null, so
 * callers must handle a null result.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

public class SavepointServiceException extends Exception {

    private final REPOSITORY_RESULT repositoryResult;

    public SavepointServiceException() {
        repositoryResult = null;
    }

    public SavepointServiceException(String message) {
        super(message);
        repositoryResult = null;
    }

    public SavepointServiceException(String message, REPOSITORY_RESULT repositoryResult) {
        super(message);
        this.repositoryResult = repositoryResult;
    }
    
    public SavepointServiceException(String message, Throwable cause) {
        super(message, cause);
        repositoryResult = null;
    }
    
    public SavepointServiceException(String message, Throwable cause, REPOSITORY_RESULT repositoryResult) {
        super(message, cause);
        this.repositoryResult = repositoryResult;
    }
    
    public SavepointServiceException(Throwable cause) {
        super(cause);
        this.repositoryResult = null;
    }

    public SavepointServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.repositoryResult = null;
    }

    /**
     * Null unless the exception was built with a repository result.
     */
    public REPOSITORY_RESULT getRepositoryResult() {
        return repositoryResult;
    }
}
