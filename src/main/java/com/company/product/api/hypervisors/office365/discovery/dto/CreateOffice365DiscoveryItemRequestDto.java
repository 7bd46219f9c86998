package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateOffice365DiscoveryItemRequestDto {
	private String name;
	private String tenantId;
	private String clientId;
	private String clientSecret;
	private ApiConstants.OFFICE365_AUTH_TYPE authType;
	private String clientCertificateVid;
	private String username;
	private String password;
	private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
	private boolean permissionsAutoGranted;
	private boolean enabledMfa;
}
