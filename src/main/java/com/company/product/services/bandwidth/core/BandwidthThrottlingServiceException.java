package com.company.product.services.bandwidth.core;

import com.company.product.services.core.service.GenericServiceException;

public class BandwidthThrottlingServiceException extends GenericServiceException {

    public BandwidthThrottlingServiceException(Throwable cause) {
        super(cause);
    }
}
