package com.company.product.api.services.userrole.user;

/**
 * Thrown by {@link UserManagement} when an operation fails.
 */
public class UserManagementException extends Exception {

    public UserManagementException(String message) {
        super(message);
    }

    public UserManagementException(Throwable cause) {
        super(cause);
    }
}
