package com.company.product.api.hypervisors.vme.inventory.model;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeCloudNodeDto extends InventoryNodeImpl {
	private boolean enabled;
	private String status;

	public VmeCloudNodeDto() {
		super(VmeConstants.TYPE.VME_CLOUD.getTypeName());
	}

	public VmeCloudNodeDto(boolean enabled, String status) {
		super(VmeConstants.TYPE.VME_CLOUD.getTypeName());
		this.enabled = enabled;
		this.status = status;
	}
}
