package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmeHostExtendedNodeInfo {
	private Integer coreCount;

	public VmeHostExtendedNodeInfo(Integer coreCount) {
		this.coreCount = coreCount;
	}
}
