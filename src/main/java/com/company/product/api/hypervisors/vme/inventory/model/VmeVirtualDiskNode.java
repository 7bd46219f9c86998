package com.company.product.api.hypervisors.vme.inventory.model;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeVirtualDiskNode extends InventoryNodeImpl {
	private String storageName;
	private String diskIdentifier;
	private long capacity;
	private long allocated;
	private boolean canBeProcessed;

	public VmeVirtualDiskNode() {
		super(VmeConstants.TYPE.VME_DISK.getTypeName());
	}
}
