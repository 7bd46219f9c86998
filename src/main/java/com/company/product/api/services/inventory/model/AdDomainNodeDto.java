package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class AdDomainNodeDto extends InventoryNodeImpl {

    public AdDomainNodeDto() {
        super(ResourceConstants.TYPE.AD_DOMAIN.toString());
    }
}
