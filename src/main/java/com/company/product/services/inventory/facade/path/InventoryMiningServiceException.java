package com.company.product.services.inventory.facade.path;

import com.company.product.services.core.service.GenericServiceException;

public class InventoryMiningServiceException extends GenericServiceException {

    public InventoryMiningServiceException(Throwable cause) {
        super(cause);
    }
}
