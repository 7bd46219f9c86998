package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;

@Getter
public class TapeLibraryNodeDto extends InventoryNodeImpl {

    private final String transporterVid;

    public TapeLibraryNodeDto(final String transporterVid, final Long flags) {
        super(ResourceConstants.TYPE.TAPE_LIBRARY.toString());
        this.transporterVid = transporterVid;
        setFlags(flags);
    }
}
