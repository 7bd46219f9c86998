package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Uploads the content of the stream to a file on the host, until stopped.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadFileRequest {
    private HostInfo hostInfo;
    private String path;
    private InputStream inputStream;
    private StopListener stopListener;

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream inputStream) {
        this(hostInfo, path, inputStream, null);
    }

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream inputStream, StopListener stopListener) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.inputStream = inputStream;
        this.stopListener = stopListener;
    }
}
