package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reads whether a Windows service is installed and running on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class QueryServiceStatusRequest {
    private HostInfo hostInfo;
    private String serviceName;

    public QueryServiceStatusRequest(HostInfo hostInfo, String serviceName) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
    }
}
