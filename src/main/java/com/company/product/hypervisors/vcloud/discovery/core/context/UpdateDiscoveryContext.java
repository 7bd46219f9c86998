package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

import lombok.Getter;

/**
 * Updates items of a vCloud Director that is already stored.
 */
@Getter
public class UpdateDiscoveryContext extends DiscoveryContext {

    private final VcloudDirector vcloudDirector;

    public UpdateDiscoveryContext(VcloudDiscoveryItem discoveryItem, VcloudDirector vcloudDirector) {
        super(discoveryItem);
        this.vcloudDirector = vcloudDirector;
    }
}
