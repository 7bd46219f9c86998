package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deletes files on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeleteFileRequest {
    private HostInfo hostInfo;
    private String[] paths;

    public DeleteFileRequest(HostInfo hostInfo, String[] paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }
}
