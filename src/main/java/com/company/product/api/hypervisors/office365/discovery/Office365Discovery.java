package com.company.product.api.hypervisors.office365.discovery;

import com.company.product.api.hypervisors.office365.discovery.dto.CreateOffice365DiscoveryItemRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetOffice365DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.hypervisors.office365.discovery.dto.UpdateOffice365DiscoveryItemRequestDto;

public interface Office365Discovery {
	GetOffice365DiscoveryItemStatesResponseDto getDiscoveryItems() throws Office365DiscoveryException;

	Office365DiscoveryItemDto getDiscoveryItem(Long id) throws Office365DiscoveryException;

	void updateLastViewed(Long id) throws Office365DiscoveryException;

	Long create(CreateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException;

	void update(UpdateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException;

	void rollback(String vid) throws Office365DiscoveryException;

	void refreshAll() throws Office365DiscoveryException;

	GrantPermissionsResponseDto createAndGrantNewPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException;

	GrantPermissionsResponseDto grantExistingAppPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException;

	GenerateDeviceCodeResponseDto generateDeviceCode() throws Office365DiscoveryException;

	GetAccessTokenResponseDto getAccessToken(String deviceCode) throws Office365DiscoveryException;

}
