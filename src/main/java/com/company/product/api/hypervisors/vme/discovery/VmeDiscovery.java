package com.company.product.api.hypervisors.vme.discovery;

import com.company.product.api.hypervisors.vme.discovery.dto.CreateVmeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vme.discovery.dto.GetVmeDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vme.discovery.dto.UpdateVmeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vme.discovery.dto.VmeDiscoveryItemDto;

public interface VmeDiscovery {
	GetVmeDiscoveryItemStatesResponseDto getDiscoveryItems() throws VmeDiscoveryException;

	VmeDiscoveryItemDto getDiscoveryItem(Long id) throws VmeDiscoveryException;

	void updateLastViewed(Long id) throws VmeDiscoveryException;

	Long create(CreateVmeDiscoveryItemRequestDto request) throws VmeDiscoveryException;

	void update(UpdateVmeDiscoveryItemRequestDto request) throws VmeDiscoveryException;

	void rollback(String vid) throws VmeDiscoveryException;

}
