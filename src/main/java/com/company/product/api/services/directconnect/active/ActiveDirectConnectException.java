package com.company.product.api.services.directconnect.active;

public class ActiveDirectConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActiveDirectConnectException(final Throwable cause) {
        super(cause);
    }
}
