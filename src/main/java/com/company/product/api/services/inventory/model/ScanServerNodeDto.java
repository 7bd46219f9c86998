package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class ScanServerNodeDto extends InventoryNodeImpl {

    public ScanServerNodeDto() {
        super(ResourceConstants.TYPE.SCAN_SERVER.toString());
    }
}
