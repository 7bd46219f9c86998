package com.company.product.api.services.home.pql;

/**
 * Thrown by {@link ProductQualifiedLeadManagement} when an operation fails.
 */
public class ProductQualifiedLeadManagementException extends Exception {

    public ProductQualifiedLeadManagementException(Throwable cause) {
        super(cause);
    }
}
