package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class UserNodeDto extends InventoryNodeImpl {

    public UserNodeDto() {
        super(ResourceConstants.TYPE.USER.toString());
    }
}
