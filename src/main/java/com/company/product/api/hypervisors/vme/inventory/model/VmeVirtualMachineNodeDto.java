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
	private String value2;
	private String value3;
	private Integer integer;
	private Set<String> set;
	private boolean flag;

	public VmeVirtualMachineNodeDto() {
		super(VmeConstants.TYPE.VME_VM.getTypeName());
	}

	public VmeVirtualMachineNodeDto(String value, String value1, String value2, String value3, Integer integer, Set<String> set, boolean flag) {
		super(VmeConstants.TYPE.VME_VM.getTypeName());
		this.value = value;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.integer = integer;
		this.set = set;
		this.flag = flag;
	}
}
