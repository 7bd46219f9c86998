package com.company.product.api.hypervisors.office365.discovery.dto;

public class Office365DiscoveryItemDto {
}
