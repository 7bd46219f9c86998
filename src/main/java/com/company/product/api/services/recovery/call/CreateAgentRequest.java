package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to create agent.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAgentRequest {

    private CredentialDto credential;
    private Integer port;
    private String ipAddress;
    private String vid;
    private Boolean isSourceWindows;
    private Boolean createSnapshot;
    private ApiConstants.RECOVERY_APP_TYPE appType;
    private boolean useProxyTransporterToVmAgent;
    private String proxyTransporterVid;
    private Long savepointId;
    private String vmName;
    private String dcTransporterVid;
}
