package com.company.product.api.services.credential;

public class CredentialManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public CredentialManagementException(final Throwable cause) {
        super(cause);
    }
}
