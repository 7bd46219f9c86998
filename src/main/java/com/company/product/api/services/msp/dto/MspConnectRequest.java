package com.company.product.api.services.msp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MspConnectRequest {

    private String host;
    private Integer port;
    private String username;
    private String password;
    private String tenantUuid;
    private String stUuid;
    private String clientDeploymentUuid;
    private String rtVersion;
    private Boolean allowMspLicenseOverride;
}
