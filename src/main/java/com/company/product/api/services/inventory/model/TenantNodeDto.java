package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class TenantNodeDto extends InventoryNodeImpl {

    public TenantNodeDto() {
        super(ResourceConstants.TYPE.TENANT.toString());
    }
}
