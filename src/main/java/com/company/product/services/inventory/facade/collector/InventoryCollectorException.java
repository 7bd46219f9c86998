package com.company.product.services.inventory.facade.collector;

import com.company.product.services.core.service.GenericServiceException;

public class InventoryCollectorException extends GenericServiceException {

    public InventoryCollectorException(String message) {
        super(message);
    }

    public InventoryCollectorException(Throwable cause) {
        super(cause);
    }
}
