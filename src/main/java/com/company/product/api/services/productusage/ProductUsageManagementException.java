package com.company.product.api.services.productusage;

public class ProductUsageManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductUsageManagementException(final Throwable cause) {
        super(cause);
    }
}
