package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeHostExtendedNodeInfo {
	private Integer coreCount;

	public VmeHostExtendedNodeInfo(Integer coreCount) {
		this.coreCount = coreCount;
	}
}
