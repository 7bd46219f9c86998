package com.company.product.api.hypervisors.backblaze.inventory.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConnectBackblazeRequestDto {
	private String name;
	private String keyId;
	private String applicationKey;
}
