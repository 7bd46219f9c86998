package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A private virtual switch to create on a host, e.g. an isolated network for flash boot.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateNetworkRequest {

    private HypervHost host;
    private String networkName;
    private String description;
}
