package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxHostNodeDto {
	private Long identifier;
	private ProxmoxHostExtendedNodeInfo extendedInfo;
}
