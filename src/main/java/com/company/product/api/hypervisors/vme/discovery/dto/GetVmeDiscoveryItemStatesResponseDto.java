package com.company.product.api.hypervisors.vme.discovery.dto;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetVmeDiscoveryItemStatesResponseDto {
	private List<VmeDiscoveryItemDto> items;
}
