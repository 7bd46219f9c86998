package com.company.product.api.services.datasecurity.threat;

/**
 * Thrown by {@link ThreatManagement} when an operation fails.
 */
public class ThreatManagementException extends Exception {

    public ThreatManagementException(Throwable cause) {
        super(cause);
    }
}
