package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Runs a script on a Windows host through the install runner uploaded to targetPath, waiting at
 * most timeout milliseconds. productName names the runner service.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunScriptRequest {
    private final String productName;
    private HostInfo hostInfo;
    private String scriptName;
    private String targetPath;
    private Integer timeout;

    public RunScriptRequest(String productName) {
        this.productName = productName;
    }
}
