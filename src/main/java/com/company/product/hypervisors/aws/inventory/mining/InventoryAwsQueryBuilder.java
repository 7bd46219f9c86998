/*
 * Supplies the AWS inventory search queries by handing the AWS item table, the AWS hypervisor type
 * and the search text to the interface's default template builders.
 */
package com.company.product.hypervisors.aws.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import org.springframework.stereotype.Component;

@Component
public class InventoryAwsQueryBuilder implements InventoryHypervisorQueryBuilder {
	@Override
	public String buildQuery(final String searchText) {
		return buildQueryTemplate("aws_DiscoveryItems", CommonConstants.HvType.AWS, null, searchText);
	}

	@Override
	public String buildDiscoveredQuery(final String searchText) {
		// The discovered variant also names the state-info table; the third argument is null in
		// both builders.
		return buildDiscoveredQueryTemplate("aws_DiscoveryItems", "aws_DiscoveryItemsStateInfo", CommonConstants.HvType.AWS, null, searchText);
	}
}
