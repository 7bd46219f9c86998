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
	private String value;
	private String transporterVid;
	private boolean flag;
	private String value9;

	public PhysicalMachineNodeDto() {
		super(PhysicalConstants.TYPE.PM.getTypeName());
	}

	public PhysicalMachineNodeDto(String osName, String osVersion, Long memorySize, Set<String> lids, boolean windowsPlatform, boolean physicalWorkstation, String value, String transporterVid, boolean flag, String value9) {
		super(PhysicalConstants.TYPE.PM.getTypeName());
		this.osName = osName;
		this.osVersion = osVersion;
		this.memorySize = memorySize;
		this.lids = lids;
		this.windowsPlatform = windowsPlatform;
		this.physicalWorkstation = physicalWorkstation;
		this.value = value;
		this.transporterVid = transporterVid;
		this.flag = flag;
		this.value9 = value9;
	}
}
