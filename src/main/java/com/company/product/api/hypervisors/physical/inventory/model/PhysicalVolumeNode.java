package com.company.product.api.hypervisors.physical.inventory.model;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalVolumeNode extends InventoryNodeImpl {
	private String volumeIdentifier;
	private String vgName;
	private boolean canBeProcessed;
	private Boolean skipSupport;
	private Long allocated;

	public PhysicalVolumeNode() {
		super(PhysicalConstants.TYPE.PHYSICAL_VOLUME.getTypeName());
	}
}
