package com.company.product.api.hypervisors.backblaze.inventory.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConnectBackblazeRequestDto {
	private String name;
	private String keyId;
	private String applicationKey;
}
