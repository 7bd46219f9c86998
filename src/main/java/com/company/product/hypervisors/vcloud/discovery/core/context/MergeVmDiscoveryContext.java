package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

import java.util.Map;

import lombok.Getter;

/**
 * Merges VMs refreshed from vCenter into the stored ones; each VM keeps the vApp that the map
 * gives for its managed object id.
 */
@Getter
public class MergeVmDiscoveryContext extends DiscoveryContext {

    private final Map<String, Vapp> vmToVappMap;

    public MergeVmDiscoveryContext(VcloudDiscoveryItem discoveryItem, Map<String, Vapp> vmToVappMap) {
        super(discoveryItem);
        this.vmToVappMap = vmToVappMap;
    }
}
