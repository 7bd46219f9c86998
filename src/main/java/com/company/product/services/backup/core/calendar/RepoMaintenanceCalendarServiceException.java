package com.company.product.services.backup.core.calendar;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when the repository maintenance calendar cannot be built.
 */
public class RepoMaintenanceCalendarServiceException extends GenericServiceException {

    public RepoMaintenanceCalendarServiceException(String message) {
        super(message);
    }

    public RepoMaintenanceCalendarServiceException(Throwable cause) {
        super(cause);
    }

    public RepoMaintenanceCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
