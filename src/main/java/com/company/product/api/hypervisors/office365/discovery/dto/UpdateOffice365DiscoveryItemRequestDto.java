package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateOffice365DiscoveryItemRequestDto {
	private String vid;
	private String clientSecret;
	private String password;
	private String name;
	private String tenantId;
	private String clientId;
	private Object authType;
	private String clientCertificateVid;
	private String username;
	private Object discoveryServices;
	private boolean permissionsAutoGranted;
	private boolean enabledMfa;
}
