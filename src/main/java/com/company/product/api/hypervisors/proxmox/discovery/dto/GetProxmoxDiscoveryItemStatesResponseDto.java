package com.company.product.api.hypervisors.proxmox.discovery.dto;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetProxmoxDiscoveryItemStatesResponseDto {
	private List<ProxmoxDiscoveryItemDto> items;
}
