package com.company.product.api.hypervisors.nutanix.globalsearch.dto.replica;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaNutanixInfoDto {
	private String name;
	private Object value;

	public ReplicaNutanixInfoDto() {
	}

	public ReplicaNutanixInfoDto(Object value) {
		this.value = value;
	}
}
