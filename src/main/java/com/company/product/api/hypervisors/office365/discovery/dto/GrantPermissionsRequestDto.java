package com.company.product.api.hypervisors.office365.discovery.dto;

import java.util.List;
import com.company.product.api.constants.ApiConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GrantPermissionsRequestDto {
	private String accessToken;
	private String clientId;
	private ApiConstants.OFFICE365_AUTH_TYPE authType;
	private String clientSecret;
	private String clientCertificateVid;
	private String tenantId;
	private String name;
	private String vid;
	private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
}
