package com.company.product.api.services.recovery;

/**
 * Thrown by {@link ItemRecoveryManagement} when a recovery session operation fails.
 */
public class ItemRecoveryManagementException extends Exception {

    public ItemRecoveryManagementException(String message) {
        super(message);
    }

    public ItemRecoveryManagementException(Throwable cause) {
        super(cause);
    }
}
