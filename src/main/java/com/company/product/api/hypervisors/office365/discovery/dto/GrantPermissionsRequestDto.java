package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GrantPermissionsRequestDto {
	private Object accessToken;
	private String clientId;
	private Enum authType;
	private Object clientSecret;
	private String clientCertificateVid;
	private String tenantId;
	private String name;
	private String vid;
	private Object discoveryServices;
}
