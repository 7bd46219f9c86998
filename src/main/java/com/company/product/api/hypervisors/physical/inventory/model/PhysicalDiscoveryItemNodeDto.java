package com.company.product.api.hypervisors.physical.inventory.model;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDiscoveryItemNodeDto extends InventoryNodeImpl {

	public PhysicalDiscoveryItemNodeDto() {
		super(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeName());
	}
}
