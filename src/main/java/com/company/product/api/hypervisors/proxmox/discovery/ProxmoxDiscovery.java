package com.company.product.api.hypervisors.proxmox.discovery;

import com.company.product.api.hypervisors.proxmox.discovery.dto.CreateProxmoxDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.GetProxmoxDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemDto;

public interface ProxmoxDiscovery {
	GetProxmoxDiscoveryItemStatesResponseDto getDiscoveryItems() throws ProxmoxDiscoveryException;

	ProxmoxDiscoveryItemDto getDiscoveryItem(Long id) throws ProxmoxDiscoveryException;

	void updateLastViewed(Long id) throws ProxmoxDiscoveryException;

	Long create(CreateProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException;

	void rollback(String vid) throws ProxmoxDiscoveryException;

}
