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
	private String value;
	private Long value2;
	private Set<String> set;
	private boolean flag;
	private boolean flag5;
	private String value6;
	private String value7;
	private boolean flag8;
	private String value9;

	public PhysicalMachineNodeDto() {
		super(PhysicalConstants.TYPE.PM.getTypeName());
	}

	public PhysicalMachineNodeDto(String osName, String value, Long value2, Set<String> set, boolean flag, boolean flag5, String value6, String value7, boolean flag8, String value9) {
		super(PhysicalConstants.TYPE.PM.getTypeName());
		this.osName = osName;
		this.value = value;
		this.value2 = value2;
		this.set = set;
		this.flag = flag;
		this.flag5 = flag5;
		this.value6 = value6;
		this.value7 = value7;
		this.flag8 = flag8;
		this.value9 = value9;
	}
}
