package com.company.product.api.services.msptenantdata.tenantevent.dto;

public class TenantEventManagementException extends Exception {

    public TenantEventManagementException(Throwable cause) {
        super(cause);
    }
}
