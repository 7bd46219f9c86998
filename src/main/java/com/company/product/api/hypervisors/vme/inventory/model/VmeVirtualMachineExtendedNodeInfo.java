package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeVirtualMachineExtendedNodeInfo {
	private Integer cpu;
	private Long memorySize;
	private long size;
	private String hwUuid;
	private String hostVid;
	private VmeVirtualDiskNode[] disks;
	private VmeVirtualNicNode[] nics;
}
