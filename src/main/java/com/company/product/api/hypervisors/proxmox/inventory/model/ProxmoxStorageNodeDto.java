package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxStorageNodeDto extends InventoryNodeImpl {
	private boolean snapshotSupported;
	private boolean snapshotSupportedForTpmDisk;
	private long freeSpace;
	private long capacity;

	public ProxmoxStorageNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_STORAGE.getTypeName());
	}

	public ProxmoxStorageNodeDto(long freeSpace, long capacity) {
		super(ProxmoxConstants.TYPE.PROXMOX_STORAGE.getTypeName());
		this.freeSpace = freeSpace;
		this.capacity = capacity;
	}
}
