package com.company.product.api.services.licensing;

/**
 * Thrown by {@link LicensingManagement} when an operation fails.
 */
public class LicensingManagementException extends Exception {

    public LicensingManagementException(String message) {
        super(message);
    }

    public LicensingManagementException(Throwable cause) {
        super(cause);
    }
}
