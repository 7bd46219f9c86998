package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AdGroupNodeDto extends InventoryNodeImpl {

    private boolean disabledByParent;

    public AdGroupNodeDto() {
        super(ResourceConstants.TYPE.AD_GROUP.toString());
    }
}
