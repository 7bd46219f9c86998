package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;

@Getter
public class TapeStandaloneDriveNodeDto extends InventoryNodeImpl {

    private final String transporterVid;

    public TapeStandaloneDriveNodeDto(final String transporterVid, final Long flags) {
        super(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.toString());
        this.transporterVid = transporterVid;
        setFlags(flags);
    }
}
