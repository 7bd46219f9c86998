package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProxmoxHostExtendedNodeInfo {
	private Integer coreCount;

	public ProxmoxHostExtendedNodeInfo(Integer coreCount) {
		this.coreCount = coreCount;
	}
}
