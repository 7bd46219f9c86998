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
	private Boolean isReplica;
	private Boolean isReplicatedFromBackupObject;
	private VirtualMachineExtendedNodeInfo extendedInfo;
	private ProxyTransporterNodeInfo proxyTransporterNodeInfo;
	private String powerState;
	private String host;
	private String hostLid;
	private Integer socketCount;
	private Set<String> lids;
	private boolean windowsPlatform;
	private String replicationState;
	private String osType;
	private Boolean isTemplate;

	public VirtualMachineNodeDto() {
		super(ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName());
	}

	public VirtualMachineNodeDto(String powerState, String host, String hostLid, Integer socketCount, Set<String> lids, boolean windowsPlatform, String replicationState, String osType, Boolean isTemplate, VirtualMachineExtendedNodeInfo extendedInfo) {
		super(ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName());
		this.powerState = powerState;
		this.host = host;
		this.hostLid = hostLid;
		this.socketCount = socketCount;
		this.lids = lids;
		this.windowsPlatform = windowsPlatform;
		this.replicationState = replicationState;
		this.osType = osType;
		this.isTemplate = isTemplate;
		this.extendedInfo = extendedInfo;
	}
}
