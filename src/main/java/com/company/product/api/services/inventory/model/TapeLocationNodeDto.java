package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class TapeLocationNodeDto extends InventoryNodeImpl {

    public TapeLocationNodeDto(final Long flags) {
        super(ResourceConstants.TYPE.TAPE_LOCATION.toString());
        setFlags(flags);
    }
}
