package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Downloads files from the host, until stopped.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadFileRequest {
    private HostInfo hostInfo;
    private String[] paths;
    private StopListener stopListener;

    public DownloadFileRequest(HostInfo hostInfo, String[] paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }

    public DownloadFileRequest(HostInfo hostInfo, StopListener stopListener, String... paths) {
        this.hostInfo = hostInfo;
        this.stopListener = stopListener;
        this.paths = paths;
    }
}
