package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks whether the transporter is installed on the endpoint.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SimpleDetectProductRequest {
    private EndpointInfo endpoint;
    private ProgressListener progressListener;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
