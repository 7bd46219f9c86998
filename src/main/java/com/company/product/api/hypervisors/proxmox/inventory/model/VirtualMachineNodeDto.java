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
	private String value1;
	private String value2;
	private Integer integer;
	private Set<String> set;
	private boolean flag;
	private String value6;
	private String value7;
	private Boolean flag8;
	private Object value9;

	public VirtualMachineNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName());
	}

	public VirtualMachineNodeDto(String value, String value1, String value2, Integer integer, Set<String> set, boolean flag, String value6, String value7, Boolean flag8, Object value9) {
		super(ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName());
		this.value = value;
		this.value1 = value1;
		this.value2 = value2;
		this.integer = integer;
		this.set = set;
		this.flag = flag;
		this.value6 = value6;
		this.value7 = value7;
		this.flag8 = flag8;
		this.value9 = value9;
	}
}
