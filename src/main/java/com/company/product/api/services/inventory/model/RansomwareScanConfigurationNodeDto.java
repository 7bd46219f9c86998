package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class RansomwareScanConfigurationNodeDto extends InventoryNodeImpl {

    public RansomwareScanConfigurationNodeDto() {
        super(ResourceConstants.TYPE.RANSOMWARE_SCAN_CONFIGURATION.toString());
    }
}
