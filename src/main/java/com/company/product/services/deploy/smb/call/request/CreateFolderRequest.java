package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a folder, with its parents, on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateFolderRequest {
    private HostInfo hostInfo;
    private String path;

    public CreateFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
