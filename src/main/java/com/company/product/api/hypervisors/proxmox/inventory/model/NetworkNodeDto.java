package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetworkNodeDto extends InventoryNodeImpl {
	private String parentName;
	private String networkType;
	private String zone;
	private Boolean vlanAware;

	public NetworkNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_NETWORK.getTypeName());
	}
}
