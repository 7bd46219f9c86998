package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GrantPermissionsResponseDto {
	private String clientId;
	private String clientSecret;
	private String clientCertificateVid;
	private String clientCertificateName;
	private String name;
	private String tenantId;
	private boolean successful;
	private String errorMessage;
}
