package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stops and deletes a Windows service on the host. With requireAbsent the call waits until the service is gone.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeleteServiceRequest {
    private HostInfo hostInfo;
    private String serviceName;
    private boolean stopFirst;
    private boolean requireAbsent;
    private Integer pollIntervalMillis;
    private Integer maxWaitMillis;

    public DeleteServiceRequest(HostInfo hostInfo, String serviceName, boolean stopFirst) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
        this.stopFirst = stopFirst;
    }
}
