package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class RansomwareExclusionContainerNodeDto extends InventoryNodeImpl {

    public RansomwareExclusionContainerNodeDto() {
        super(ResourceConstants.TYPE.RANSOMWARE_EXCLUSION_CONTAINER.toString());
    }
}
