package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNode {
	private String diskIdentifier;
	private Long capacity;
	private Long allocated;
	private boolean canBeProcessed;
	private boolean flag;
	private boolean flag1;

	public VirtualDiskNode() {
	}

	public VirtualDiskNode(boolean flag, boolean flag1) {
		this.flag = flag;
		this.flag1 = flag1;
	}
}
