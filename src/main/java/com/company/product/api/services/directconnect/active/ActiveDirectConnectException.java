package com.company.product.api.services.directconnect.active;

/**
 * Thrown by {@link ActiveDirectConnectManagement} when an operation fails.
 */
public class ActiveDirectConnectException extends Exception {

    public ActiveDirectConnectException(Throwable cause) {
        super(cause);
    }
}
