package com.company.product.api.hypervisors.physical.inventory.model;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDiskNode extends InventoryNodeImpl {
	private PhysicalVolumeNode[] volumes;
	private String diskIdentifier;
	private Long allocated;
	private Boolean canBeProcessed;

	public PhysicalDiskNode() {
		super(PhysicalConstants.TYPE.PHYSICAL_DISK.getTypeName());
	}
}
