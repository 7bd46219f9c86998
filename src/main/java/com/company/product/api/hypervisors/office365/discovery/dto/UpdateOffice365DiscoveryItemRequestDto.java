package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateOffice365DiscoveryItemRequestDto extends CreateOffice365DiscoveryItemRequestDto {
	private String vid;
}
