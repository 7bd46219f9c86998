package com.company.product.api.services.userrole.role;

public class RoleManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public RoleManagementException(final Throwable cause) {
        super(cause);
    }
}
