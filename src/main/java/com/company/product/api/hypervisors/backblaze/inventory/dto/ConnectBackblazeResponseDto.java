package com.company.product.api.hypervisors.backblaze.inventory.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConnectBackblazeResponseDto {
	private boolean available;
	private String region;
	private String pinnedKey;
}
