package com.company.product.api.hypervisors.vmware.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaVmwareInfoDto extends ReplicaInfoDto {
	private String name;
	private Object value;

	public ReplicaVmwareInfoDto() {
	}

	public ReplicaVmwareInfoDto(Object value) {
		this.value = value;
	}
}
