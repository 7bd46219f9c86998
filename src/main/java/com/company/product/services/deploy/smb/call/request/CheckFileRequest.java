package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks that a file exists on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckFileRequest {
    private HostInfo hostInfo;
    private String path;

    public CheckFileRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
