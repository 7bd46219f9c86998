package com.company.product.api.hypervisors.physical.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachineGroupNodeDto {
	private Long id;
	private String value;

	public PhysicalMachineGroupNodeDto(Long id, String value) {
		this.id = id;
		this.value = value;
	}
}
