/*
 * Supplies the Nutanix inventory-mining search queries by passing the Nutanix discovery-item table
 * and hypervisor type to the query templates inherited from InventoryHypervisorQueryBuilder.
 */
package com.company.product.hypervisors.nutanix.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import org.springframework.stereotype.Component;

@Component
public class InventoryNutanixQueryBuilder implements InventoryHypervisorQueryBuilder {

	@Override
	public String buildQuery(String searchText) {
		return buildQueryTemplate("nutanix_DiscoveryItems", CommonConstants.HvType.NUTANIX, null, searchText);
	}

	@Override
	public String buildDiscoveredQuery(String searchText) {
		// Unlike buildQuery, this also passes the state-info table name to the discovered-items
		// template.
		return buildDiscoveredQueryTemplate("nutanix_DiscoveryItems", "nutanix_DiscoveryItemsStateInfo", CommonConstants.HvType.NUTANIX,
		        null, searchText);
	}

}
