package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointNode extends InventoryNodeImpl {

    private SavepointExtendedNodeInfo extendedInfo;

    public SavepointNode() {
        super(ResourceConstants.TYPE.SAVEPOINT.toString());
    }
}
