package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import java.util.Set;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends InventoryNodeImpl {
	private boolean isReplica;
	private VirtualMachineExtendedNodeInfo extendedInfo;
	private ProxyTransporterNodeInfo proxyTransporterNodeInfo;
	private String value;
	private String host;
	private String value2;
	private Integer socketCount;
	private Set<String> lids;
	private boolean windowsPlatform;
	private String value6;
	private String value7;
	private Boolean isTemplate;
	private Object value9;

	public VirtualMachineNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName());
	}

	public VirtualMachineNodeDto(String value, String host, String value2, Integer socketCount, Set<String> lids, boolean windowsPlatform, String value6, String value7, Boolean isTemplate, Object value9) {
		super(ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName());
		this.value = value;
		this.host = host;
		this.value2 = value2;
		this.socketCount = socketCount;
		this.lids = lids;
		this.windowsPlatform = windowsPlatform;
		this.value6 = value6;
		this.value7 = value7;
		this.isTemplate = isTemplate;
		this.value9 = value9;
	}
}
