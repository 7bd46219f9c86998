package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts a Windows service on the host, polling its state at the interval.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartServiceRequest {
    private HostInfo hostInfo;
    private String serviceName;
    private Integer pollIntervalMillis;

    public StartServiceRequest(HostInfo hostInfo, String serviceName) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
    }
}
