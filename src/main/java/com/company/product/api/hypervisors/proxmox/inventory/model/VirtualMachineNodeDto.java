package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto {
	private boolean isReplica;
	private Long identifier;
	private VirtualMachineExtendedNodeInfo extendedInfo;
}
