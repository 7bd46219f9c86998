package com.company.product.api.services.home.pql;

public class ProductQualifiedLeadManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductQualifiedLeadManagementException(final Throwable cause) {
        super(cause);
    }
}
