package com.company.product.api.hypervisors.proxmox.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

public class ProxmoxDiscoveryItemDto extends DiscoveryItemDto {
}
