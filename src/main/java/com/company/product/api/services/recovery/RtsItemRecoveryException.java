package com.company.product.api.services.recovery;

/**
 * Thrown by {@link RtsItemRecoveryManagement} and {@link DiskMountRecoveryManagement} when a recovery session operation fails.
 */
public class RtsItemRecoveryException extends Exception {

    public RtsItemRecoveryException(String message) {
        super(message);
    }

    public RtsItemRecoveryException(Throwable cause) {
        super(cause);
    }
}
