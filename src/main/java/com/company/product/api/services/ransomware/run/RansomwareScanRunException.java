package com.company.product.api.services.ransomware.run;

/**
 * Thrown by {@link RansomwareScanRunManagement} when an operation fails.
 */
public class RansomwareScanRunException extends Exception {

    public RansomwareScanRunException() {
        super();
    }

    public RansomwareScanRunException(String message) {
        super(message);
    }

    public RansomwareScanRunException(Throwable cause) {
        super(cause);
    }
}
