package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The host to deploy to: address, OS, how it is reached (SMB or SSH, port, retries), the account
 * and the transporter through which it is reached.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EndpointInfo {
    private String hostname;
    private PackageDeploymentService.OS os;
    private PackageDeploymentService.ENDPOINT_TYPE endpointType;
    private Integer port;
    private Integer retryCount;
    private EntranceCredentials credentials;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
