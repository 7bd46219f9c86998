package com.company.product.api.services.credential;

/**
 * Thrown by {@link CredentialManagement} when an operation fails.
 */
public class CredentialManagementException extends Exception {

    public CredentialManagementException(Throwable cause) {
        super(cause);
    }
}
