package com.company.product.api.services.inventory;

/**
 * Thrown by {@link InventoryManagement} when an operation fails.
 */
public class InventoryManagementException extends Exception {

    public InventoryManagementException(Throwable cause) {
        super(cause);
    }
}
