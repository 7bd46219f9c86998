package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxClusterNodeDto {
	private Long identifier;
	private Long hwVersion;
	private long largestMemorySize;

	public ProxmoxClusterNodeDto() {
	}

	public ProxmoxClusterNodeDto(Long hwVersion, long largestMemorySize) {
		this.hwVersion = hwVersion;
		this.largestMemorySize = largestMemorySize;
	}
}
