package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deletes a folder with its content on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeleteFolderRequest {
    private HostInfo hostInfo;
    private String path;

    public DeleteFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
