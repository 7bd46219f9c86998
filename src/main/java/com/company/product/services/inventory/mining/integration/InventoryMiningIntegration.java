/*
 * Declares the discovery item queries: a page of items capped by a known total, the discovered
 * item types, and the item count for a request.
 */
package com.company.product.services.inventory.mining.integration;

import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

public interface InventoryMiningIntegration {

	List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount);
	List<String> getDiscoveryItemTypes();
  long countDiscoveryItems(GetDiscoveryItemListRequest request);

}
