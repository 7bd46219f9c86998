package com.company.product.api.services.msptenantdata.tenantagenda;

public class TenantAgendaManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public TenantAgendaManagementException(final Throwable cause) {
        super(cause);
    }
}
