package com.company.product.api.services.multitenancy.remotetenant.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationRequest {

    private String username;
    private String fullProductVersion;
    private List<String> capabilities;
    private String productVersion;
    private String stUuid;
    private String clientDeploymentUuid;
    private String password;
    private Boolean allowMspLicenseOverride;
    private String tenantUuid;
}
