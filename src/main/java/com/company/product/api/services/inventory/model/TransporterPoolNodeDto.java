package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class TransporterPoolNodeDto extends InventoryNodeImpl {

    public TransporterPoolNodeDto() {
        super(ResourceConstants.TYPE.TRANSPORTER_POOL.toString());
    }
}
