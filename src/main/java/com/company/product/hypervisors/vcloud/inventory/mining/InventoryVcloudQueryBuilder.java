/*
 * Supplies the vCloud inventory search queries by handing the vcloud_DiscoveryItems table, plus
 * the vcloud_DiscoveryItemsStateInfo table for discovered items, and the VCLOUD hypervisor type to
 * the shared templates inherited from InventoryHypervisorQueryBuilder.
 */
package com.company.product.hypervisors.vcloud.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import org.springframework.stereotype.Component;

@Component
public class InventoryVcloudQueryBuilder implements InventoryHypervisorQueryBuilder {
    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("vcloud_DiscoveryItems", CommonConstants.HvType.VCLOUD, null, searchText);
    }

    @Override
    public String buildDiscoveredQuery(final String searchText) {
        return buildDiscoveredQueryTemplate("vcloud_DiscoveryItems", "vcloud_DiscoveryItemsStateInfo", CommonConstants.HvType.VCLOUD, null, searchText);
    }
}
