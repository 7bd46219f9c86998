package com.company.product.api.hypervisors.vme.inventory.model;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeClusterNodeDto extends InventoryNodeImpl {
	private boolean enabled;
	private String status;

	public VmeClusterNodeDto() {
		super(VmeConstants.TYPE.VME_CLUSTER.getTypeName());
	}

	public VmeClusterNodeDto(boolean enabled, String status) {
		super(VmeConstants.TYPE.VME_CLUSTER.getTypeName());
		this.enabled = enabled;
		this.status = status;
	}
}
