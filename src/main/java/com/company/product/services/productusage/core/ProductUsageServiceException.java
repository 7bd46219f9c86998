package com.company.product.services.productusage.core;

import com.company.product.services.core.service.GenericServiceException;

public class ProductUsageServiceException extends GenericServiceException {

    public ProductUsageServiceException(String message) {
        super(message);
    }

    public ProductUsageServiceException(Throwable cause) {
        super(cause);
    }
}
