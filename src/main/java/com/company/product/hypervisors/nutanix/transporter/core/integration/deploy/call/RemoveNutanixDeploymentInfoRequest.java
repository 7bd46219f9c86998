package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a deployed transporter: its VM is destroyed on the cluster of the discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveNutanixDeploymentInfoRequest extends AsyncSupportedRequest {

    private NutanixDiscoveryItem di;

    private VirtualMachine vm;
}
