package com.company.product.api.services.msptenantdata.tenantagenda;

public class TenantAgendaManagementException extends Exception {

    public TenantAgendaManagementException(Throwable cause) {
        super(cause);
    }
}
