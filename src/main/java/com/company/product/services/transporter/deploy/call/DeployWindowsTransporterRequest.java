package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters for deploying a Windows transporter over SMB with the given account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployWindowsTransporterRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private String username;
    private String password;
}
