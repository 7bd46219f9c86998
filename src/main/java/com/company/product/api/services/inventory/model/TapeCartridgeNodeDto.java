package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class TapeCartridgeNodeDto extends InventoryNodeImpl {

    public TapeCartridgeNodeDto(final Long flags) {
        super(ResourceConstants.TYPE.TAPE_CARTRIDGE.toString());
        setFlags(flags);
    }
}
