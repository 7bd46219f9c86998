package com.company.product.api.services.scanserver;

/**
 * Thrown by {@link ScanServerManagement} when an operation fails.
 */
public class ScanServerManagementException extends Exception {

    public ScanServerManagementException() {
        super();
    }

    public ScanServerManagementException(String message) {
        super(message);
    }

    public ScanServerManagementException(Throwable cause) {
        super(cause);
    }
}
