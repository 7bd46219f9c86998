package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A folder to create on a host for the files of a target VM; the proxy transporter, if any,
 * reaches the host.
 */
@Getter
@AllArgsConstructor
public class CreatePathRequest {

    private final HypervDiscoveryItem discoveryItem;
    private final HypervHost host;
    private final String path;
    private final TransporterHost proxyTransporter;
}
