package com.company.product.hypervisors.hyperv.discovery.core.operations.refresh;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import intel.management.wsman.core.services.HypervService;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * What the refresh of one host works with: its discovery item, its cluster (null for a standalone
 * host), the host once discovered, the connection to it and the time stamp of the refresh.
 */
@Getter
@AllArgsConstructor
public class RefreshContext {

    private final HypervDiscoveryItem discoveryItem;
    private final HypervCluster cluster;
    @Setter
    private HypervHost host;
    private final HypervService hypervService;
    private final DateTime timestamp;
}
