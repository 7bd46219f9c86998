package com.company.product.api.services.bandwidth;

/**
 * Thrown by {@link BandwidthThrottlingManagement} when an operation fails.
 */
public class BandwidthThrottlingManagementException extends Exception {

    public BandwidthThrottlingManagementException(Throwable cause) {
        super(cause);
    }
}
