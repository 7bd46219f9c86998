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
	private String value;
	private Long value1;
	private String value2;
	private Integer integer;
	private String value4;
	private Long value5;

	public ProxmoxHostNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_HOST.getTypeName());
	}

	public ProxmoxHostNodeDto(String value, Long value1, String value2, Integer integer, String value4, Long value5) {
		super(ProxmoxConstants.TYPE.PROXMOX_HOST.getTypeName());
		this.value = value;
		this.value1 = value1;
		this.value2 = value2;
		this.integer = integer;
		this.value4 = value4;
		this.value5 = value5;
	}
}
