package com.company.product.api.hypervisors.vme.inventory.model;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeStorageNodeDto extends InventoryNodeImpl {
	private long free;
	private long capacity;
	private boolean online;
	private boolean active;

	public VmeStorageNodeDto() {
		super(VmeConstants.TYPE.VME_STORAGE.getTypeName());
	}

	public VmeStorageNodeDto(long free, long capacity, boolean online, boolean active) {
		super(VmeConstants.TYPE.VME_STORAGE.getTypeName());
		this.free = free;
		this.capacity = capacity;
		this.online = online;
		this.active = active;
	}
}
