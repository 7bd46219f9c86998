package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

import lombok.Getter;

/**
 * What a discovery of vCloud items works within: the discovery item they belong to.
 */
@Getter
public abstract class DiscoveryContext {

    private final VcloudDiscoveryItem discoveryItem;

    protected DiscoveryContext(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }
}
