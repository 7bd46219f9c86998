package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;

public class ProxmoxDiscoveryItemNodeDto extends InventoryNodeImpl {

	public ProxmoxDiscoveryItemNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM.getTypeName());
	}
}
