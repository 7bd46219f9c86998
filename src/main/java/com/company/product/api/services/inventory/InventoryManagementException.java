package com.company.product.api.services.inventory;

public class InventoryManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public InventoryManagementException(final Throwable cause) {
        super(cause);
    }
}
