package com.company.product.api.services.bandwidth;

public class BandwidthThrottlingManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public BandwidthThrottlingManagementException(final Throwable cause) {
        super(cause);
    }
}
