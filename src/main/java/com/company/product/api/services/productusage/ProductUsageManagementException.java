package com.company.product.api.services.productusage;

/**
 * Thrown by {@link ProductUsageManagement} when an operation fails.
 */
public class ProductUsageManagementException extends Exception {

    public ProductUsageManagementException(Throwable cause) {
        super(cause);
    }
}
