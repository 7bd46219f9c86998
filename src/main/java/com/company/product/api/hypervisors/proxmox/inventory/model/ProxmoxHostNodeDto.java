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
public class ProxmoxHostNodeDto extends InventoryNodeImpl {
	private ProxmoxHostExtendedNodeInfo extendedInfo;
	private ProxyTransporterNodeInfo proxyTransporterNodeInfo;
	private String version;
	private Long hwVersion;
	private String lid;
	private Integer socketCount;
	private String transporterVid;
	private Long memorySize;

	public ProxmoxHostNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_HOST.getTypeName());
	}

	public ProxmoxHostNodeDto(String version, Long hwVersion, String lid, Integer socketCount, String transporterVid, Long memorySize) {
		super(ProxmoxConstants.TYPE.PROXMOX_HOST.getTypeName());
		this.version = version;
		this.hwVersion = hwVersion;
		this.lid = lid;
		this.socketCount = socketCount;
		this.transporterVid = transporterVid;
		this.memorySize = memorySize;
	}
}
