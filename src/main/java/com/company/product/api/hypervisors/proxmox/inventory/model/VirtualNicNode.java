package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualNicNode {
	private String nicIdentifier;
	private boolean canBeProcessed;
	private String networkVid;
	private Long identifier;
}
