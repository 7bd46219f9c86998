package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxClusterNodeDto extends InventoryNodeImpl {
	private ProxyTransporterNodeInfo proxyTransporterNodeInfo;
	private Long hwVersion;
	private long largestMemorySize;

	public ProxmoxClusterNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_CLUSTER.getTypeName());
	}

	public ProxmoxClusterNodeDto(Long hwVersion, long largestMemorySize) {
		super(ProxmoxConstants.TYPE.PROXMOX_CLUSTER.getTypeName());
		this.hwVersion = hwVersion;
		this.largestMemorySize = largestMemorySize;
	}
}
