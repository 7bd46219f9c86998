package com.company.product.api.services.userrole.user;

public class UserManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserManagementException(final String message) {
        super(message);
    }

    public UserManagementException(final Throwable cause) {
        super(cause);
    }
}
