package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateOffice365DiscoveryItemRequestDto {
	private String name;
	private String tenantId;
	private String clientId;
	private Object clientSecret;
	private Object authType;
	private String clientCertificateVid;
	private String username;
	private String password;
	private Object discoveryServices;
	private boolean permissionsAutoGranted;
	private boolean enabledMfa;
}
