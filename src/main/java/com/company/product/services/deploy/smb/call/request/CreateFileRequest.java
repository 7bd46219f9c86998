package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates an empty file on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateFileRequest {
    private HostInfo hostInfo;
    private String path;

    public CreateFileRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
