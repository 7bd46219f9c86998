package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reads the free space of the disk holding the path on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetFreeSpaceRequest {
    private HostInfo hostInfo;
    private String path;

    public GetFreeSpaceRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
