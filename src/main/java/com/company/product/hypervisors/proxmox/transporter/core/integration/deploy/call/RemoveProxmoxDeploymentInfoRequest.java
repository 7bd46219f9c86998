package com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a deployed transporter from the Proxmox host at the given address over SSH, through the
 * proxy transporter when set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveProxmoxDeploymentInfoRequest extends AsyncSupportedRequest {

    private String host;
    private EntranceCredentials entranceCredentials;
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;
}
