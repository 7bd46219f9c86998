package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualNicNode extends InventoryNodeImpl {
	private String nicIdentifier;
	private boolean canBeProcessed;
	private String networkVid;

	public VirtualNicNode() {
		super(ProxmoxConstants.TYPE.PROXMOX_NIC.getTypeName());
	}
}
