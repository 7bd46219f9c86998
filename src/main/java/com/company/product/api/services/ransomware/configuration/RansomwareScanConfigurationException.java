package com.company.product.api.services.ransomware.configuration;

/**
 * Thrown by {@link RansomwareScanConfigurationManagement} when an operation fails.
 */
public class RansomwareScanConfigurationException extends Exception {

    public RansomwareScanConfigurationException(String message) {
        super(message);
    }

    public RansomwareScanConfigurationException(Throwable cause) {
        super(cause);
    }

    public RansomwareScanConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
