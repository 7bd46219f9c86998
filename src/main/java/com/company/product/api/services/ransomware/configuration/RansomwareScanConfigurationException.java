package com.company.product.api.services.ransomware.configuration;

public class RansomwareScanConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RansomwareScanConfigurationException(final String message) {
        super(message);
    }

    public RansomwareScanConfigurationException(final Throwable cause) {
        super(cause);
    }

    public RansomwareScanConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
