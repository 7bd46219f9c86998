package com.company.product.services.inventory.facade.factory;

import com.company.product.services.core.service.GenericServiceException;

public class InventoryNodeFactoryException extends GenericServiceException {

    public InventoryNodeFactoryException(Throwable cause) {
        super(cause);
    }
}
