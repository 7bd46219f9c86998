package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reads the key file of the installed product on the endpoint, or writes a new one: detectOnly
 * never writes, injectOnly always writes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOrInjectKeyRequest {
    private EndpointInfo endpointInfo;
    private String targetFile;
    private boolean detectOnly;
    private boolean injectOnly;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
