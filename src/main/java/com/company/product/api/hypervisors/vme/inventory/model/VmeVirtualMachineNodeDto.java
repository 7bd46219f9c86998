package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeVirtualMachineNodeDto {
	private VmeVirtualMachineExtendedNodeInfo extendedInfo;
	private String type;
	private Long identifier;
}
