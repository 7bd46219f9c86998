package com.company.product.api.hypervisors.vme.inventory.model;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeHostNodeDto extends InventoryNodeImpl {
	private VmeHostExtendedNodeInfo extendedInfo;
	private Integer socketCount;
	private Long memorySize;
	private boolean enabled;
	private boolean maintenanceMode;
	private String status;

	public VmeHostNodeDto() {
		super(VmeConstants.TYPE.VME_HOST.getTypeName());
	}

	public VmeHostNodeDto(Integer socketCount, Long memorySize, boolean enabled, boolean maintenanceMode, String status) {
		super(VmeConstants.TYPE.VME_HOST.getTypeName());
		this.socketCount = socketCount;
		this.memorySize = memorySize;
		this.enabled = enabled;
		this.maintenanceMode = maintenanceMode;
		this.status = status;
	}
}
