package com.company.product.api.hypervisors.nutanix.globalsearch.dto.vm;

import java.util.Collection;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmInfoDto {
	private Collection<String> storages;
	private Object value;

	public VmInfoDto() {
	}

	public VmInfoDto(Object value) {
		this.value = value;
	}
}
