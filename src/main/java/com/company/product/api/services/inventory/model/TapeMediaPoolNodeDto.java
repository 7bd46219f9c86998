package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class TapeMediaPoolNodeDto extends InventoryNodeImpl {

    public TapeMediaPoolNodeDto(final Long flags) {
        super(ResourceConstants.TYPE.TAPE_MEDIA_POOL.toString());
        setFlags(flags);
    }
}
