package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxStorageNodeDto {
	private ProxmoxStorageNodeDto subType;
	private boolean snapshotSupported;
	private boolean snapshotSupportedForTpmDisk;
	private Long identifier;
	private long freeSpace;
	private long capacity;

	public ProxmoxStorageNodeDto() {
	}

	public ProxmoxStorageNodeDto(long freeSpace, long capacity) {
		this.freeSpace = freeSpace;
		this.capacity = capacity;
	}
}
