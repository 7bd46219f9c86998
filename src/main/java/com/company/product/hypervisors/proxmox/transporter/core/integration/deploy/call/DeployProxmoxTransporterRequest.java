package com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deploys a transporter on the Proxmox host of the given transporter host over SSH, reporting to the progress listener. The proxy
 * transporter, when set, is the one through which the host is reached.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployProxmoxTransporterRequest extends AsyncSupportedRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private EntranceCredentials entranceCredentials;
    private TransporterHost proxyTransporterHost;
    private Integer sshPort;
}
