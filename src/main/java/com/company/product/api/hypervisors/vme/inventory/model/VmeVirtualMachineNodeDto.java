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
	private String value;
	private String value1;
	private String host;
	private String value3;
	private Integer socketCount;
	private Set<String> lids;
	private boolean windowsPlatform;

	public VmeVirtualMachineNodeDto() {
		super(VmeConstants.TYPE.VME_VM.getTypeName());
	}

	public VmeVirtualMachineNodeDto(String value, String value1, String host, String value3, Integer socketCount, Set<String> lids, boolean windowsPlatform) {
		super(VmeConstants.TYPE.VME_VM.getTypeName());
		this.value = value;
		this.value1 = value1;
		this.host = host;
		this.value3 = value3;
		this.socketCount = socketCount;
		this.lids = lids;
		this.windowsPlatform = windowsPlatform;
	}
}
