package com.company.product.hypervisors.nutanix.discovery.core.operations.refresh;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import lombok.Getter;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;

/**
 * What one refresh of a discovery item shares between its steps: the item, the API client
 * connected to its cluster, and the time the refresh started, which is stamped on every item it
 * touches.
 */
@Getter
public class RefreshContext {

    private final NutanixDiscoveryItem discoveryItem;

    private final ApiClient2 apiClient;

    private final DateTime timestamp;

    public RefreshContext(NutanixDiscoveryItem discoveryItem, ApiClient2 apiClient, DateTime timestamp) {
        this.discoveryItem = discoveryItem;
        this.apiClient = apiClient;
        this.timestamp = timestamp;
    }
}
