package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxHostExtendedNodeInfo {
	private Integer coreCount;

	public ProxmoxHostExtendedNodeInfo(Integer coreCount) {
		this.coreCount = coreCount;
	}
}
