package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class SelfBackupNodeDto extends InventoryNodeImpl {

    public SelfBackupNodeDto() {
        super(ResourceConstants.TYPE.SELF_BACKUP_OPTIONS.toString());
    }
}
