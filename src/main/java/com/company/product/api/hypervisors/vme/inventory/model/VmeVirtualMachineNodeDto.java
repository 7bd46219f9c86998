package com.company.product.api.hypervisors.vme.inventory.model;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import java.util.Set;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeVirtualMachineNodeDto extends InventoryNodeImpl {
	private VmeVirtualMachineExtendedNodeInfo extendedInfo;
	private String powerState;
	private String osType;
	private String host;
	private String hostLid;
	private Integer socketCount;
	private Set<String> lids;
	private boolean windowsPlatform;

	public VmeVirtualMachineNodeDto() {
		super(VmeConstants.TYPE.VME_VM.getTypeName());
	}

	public VmeVirtualMachineNodeDto(String powerState, String osType, String host, String hostLid, Integer socketCount, Set<String> lids, boolean windowsPlatform) {
		super(VmeConstants.TYPE.VME_VM.getTypeName());
		this.powerState = powerState;
		this.osType = osType;
		this.host = host;
		this.hostLid = hostLid;
		this.socketCount = socketCount;
		this.lids = lids;
		this.windowsPlatform = windowsPlatform;
	}
}
