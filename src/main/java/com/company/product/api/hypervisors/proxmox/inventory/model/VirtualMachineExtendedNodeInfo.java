package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineExtendedNodeInfo {
	private String storageVid;
	private VirtualDiskNode[] disks;
	private long size;
	private OriginalInfoDto originalInfo;
	private String hwUuid;
	private VirtualNicNode[] nics;
	private long version;
	private Integer cpu;
	private Long memorySize;
	private String hostVid;
	private Boolean isNativeAppAwareModeSupport;
}
