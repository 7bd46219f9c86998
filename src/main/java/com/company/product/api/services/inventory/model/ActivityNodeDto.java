package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class ActivityNodeDto extends InventoryNodeImpl {

    public ActivityNodeDto() {
        super(ResourceConstants.TYPE.ACTIVITY.toString());
    }
}
