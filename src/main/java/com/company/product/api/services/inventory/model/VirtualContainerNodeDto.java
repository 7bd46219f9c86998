package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class VirtualContainerNodeDto extends InventoryNodeImpl {

    public VirtualContainerNodeDto() {
        super(ResourceConstants.TYPE.VIRTUAL_CONTAINER.toString());
    }
}
