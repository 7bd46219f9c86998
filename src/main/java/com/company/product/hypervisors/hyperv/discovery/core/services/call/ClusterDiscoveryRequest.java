package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.services.HypervService;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The failover cluster found behind a discovery item, to be stored.
 */
@Getter
@AllArgsConstructor
public class ClusterDiscoveryRequest {

    private final HypervDiscoveryItem discoveryItem;
    private final HypervService hypervService;
    private final MSCluster_Cluster cluster;
    private final DateTime timestamp;
}
