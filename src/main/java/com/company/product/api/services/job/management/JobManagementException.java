package com.company.product.api.services.job.management;

/**
 * Thrown by {@link JobManagement} when a job operation fails.
 */
public class JobManagementException extends Exception {

    public JobManagementException(String message) {
        super(message);
    }

    public JobManagementException(Throwable cause) {
        super(cause);
    }

    public JobManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
