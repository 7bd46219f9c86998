package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GroupNodeDto extends InventoryNodeImpl {

    private boolean hasRunningJobs;

    public GroupNodeDto() {
        super(ResourceConstants.TYPE.GROUP.toString());
    }
}
