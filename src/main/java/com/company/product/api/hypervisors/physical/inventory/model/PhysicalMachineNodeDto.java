package com.company.product.api.hypervisors.physical.inventory.model;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import java.util.Set;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachineNodeDto extends InventoryNodeImpl {
	private String osDisplayVersion;
	private PhysicalMachineExtendedNodeInfo extendedInfo;
	private ProxyTransporterNodeInfo proxyTransporterNodeInfo;
	private String osName;
	private String osVersion;
	private Long memorySize;
	private Set<String> lids;
	private boolean windowsPlatform;
	private boolean physicalWorkstation;
	private String osType;
	private String transporterVid;
	private boolean clusterDisk;
	private String proxyTransporterVid;

	public PhysicalMachineNodeDto() {
		super(PhysicalConstants.TYPE.PM.getTypeName());
	}

	public PhysicalMachineNodeDto(String osName, String osVersion, Long memorySize, Set<String> lids, boolean windowsPlatform, boolean physicalWorkstation, String osType, String transporterVid, boolean clusterDisk, String proxyTransporterVid) {
		super(PhysicalConstants.TYPE.PM.getTypeName());
		this.osName = osName;
		this.osVersion = osVersion;
		this.memorySize = memorySize;
		this.lids = lids;
		this.windowsPlatform = windowsPlatform;
		this.physicalWorkstation = physicalWorkstation;
		this.osType = osType;
		this.transporterVid = transporterVid;
		this.clusterDisk = clusterDisk;
		this.proxyTransporterVid = proxyTransporterVid;
	}
}
