package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class RansomwareExclusionObjectNodeDto extends InventoryNodeImpl {

    public RansomwareExclusionObjectNodeDto() {
        super(ResourceConstants.TYPE.RANSOMWARE_EXCLUSION_OBJECT.toString());
    }
}
