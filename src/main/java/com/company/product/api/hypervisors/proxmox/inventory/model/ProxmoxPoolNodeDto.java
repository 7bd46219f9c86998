package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;

public class ProxmoxPoolNodeDto extends InventoryNodeImpl {

	public ProxmoxPoolNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_POOL.getTypeName());
	}
}
