package com.company.product.api.hypervisors.proxmox.discovery.dto;

public class ProxmoxDiscoveryItemDto {
}
