package com.company.product.services.hypervisor.core.dto;

public class DiscoveryItemEventInfo {
}
