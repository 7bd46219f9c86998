package com.company.product.services.transporter.deploy.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters for uninstalling the Windows transporter of a host, through an optional proxy
 * transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveWindowsDeploymentInfoRequest {
    private String host;
    private String username;
    private String password;
    private TransporterHost proxyTransporterHost;
}
