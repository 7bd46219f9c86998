package com.company.product.api.services.msptenantdata.tenantevent.dto;

public class TenantEventManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public TenantEventManagementException(final Throwable cause) {
        super(cause);
    }
}
