package com.company.product.api.hypervisors.office365.discovery.dto;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetOffice365DiscoveryItemStatesResponseDto {
	private List<Office365DiscoveryItemDto> items;
}
