package com.company.product.services.backup.repository.execution;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when repository maintenance executions cannot be read or stored.
 */
public class RepoMaintenanceExecutionServiceException extends GenericServiceException {

    public RepoMaintenanceExecutionServiceException(String message) {
        super(message);
    }

    public RepoMaintenanceExecutionServiceException(Throwable cause) {
        super(cause);
    }

    public RepoMaintenanceExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
