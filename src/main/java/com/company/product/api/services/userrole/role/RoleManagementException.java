package com.company.product.api.services.userrole.role;

/**
 * Thrown by {@link RoleManagement} when an operation fails.
 */
public class RoleManagementException extends Exception {

    public RoleManagementException(Throwable cause) {
        super(cause);
    }
}
