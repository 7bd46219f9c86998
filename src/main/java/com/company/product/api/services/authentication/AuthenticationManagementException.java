package com.company.product.api.services.authentication;

/**
 * Thrown by {@link AuthenticationManagement} when an operation fails.
 */
public class AuthenticationManagementException extends Exception {

    public AuthenticationManagementException() {
    }

    public AuthenticationManagementException(String message) {
        super(message);
    }
}
