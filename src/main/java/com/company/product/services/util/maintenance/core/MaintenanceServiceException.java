package com.company.product.services.util.maintenance.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A maintenance operation (export, import, database backup, shutdown and the like) failed.
 */
public class MaintenanceServiceException extends GenericServiceException {

    public MaintenanceServiceException(String message) {
        super(message);
    }

    public MaintenanceServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaintenanceServiceException(Throwable cause) {
        super(cause);
    }
}
