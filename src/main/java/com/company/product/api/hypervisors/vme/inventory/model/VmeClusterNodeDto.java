package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeClusterNodeDto {
	private String type;
	private Long identifier;
	private boolean enabled;
	private String status;

	public VmeClusterNodeDto() {
	}

	public VmeClusterNodeDto(boolean enabled, String status) {
		this.enabled = enabled;
		this.status = status;
	}
}
