package com.company.product.api.hypervisors.vmware.globalsearch.dto.replica;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaVmwareInfoDto {
	private String name;
	private Object value;

	public ReplicaVmwareInfoDto() {
	}

	public ReplicaVmwareInfoDto(Object value) {
		this.value = value;
	}
}
