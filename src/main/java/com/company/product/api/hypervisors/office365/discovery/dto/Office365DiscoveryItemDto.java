package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

public class Office365DiscoveryItemDto extends DiscoveryItemDto {
}
