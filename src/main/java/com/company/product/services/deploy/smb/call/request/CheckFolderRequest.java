package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks that a folder exists (or is empty) on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckFolderRequest {
    private HostInfo hostInfo;
    private String path;

    public CheckFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
