/*
 * Supplies the Hyper-V pieces of the shared inventory search SQL. The two query methods hand the
 * inherited templates the Hyper-V discovery item table, its state-info table, the Hyper-V type and
 * a tenant column name. buildItemTypeDisplayFrom emits a CASE expression that turns a stored
 * numeric item type into a display label.
 */
package com.company.product.hypervisors.hyperv.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

import org.springframework.stereotype.Component;

@Component
public class InventoryHypervQueryBuilder implements InventoryHypervisorQueryBuilder {
	@Override
	public String buildQuery(final String searchText) {
		return buildQueryTemplate("hyperv_DiscoveryItems", CommonConstants.HvType.HYPERV, "MASTERTENANTVID", searchText);
	}

	@Override
	public String buildDiscoveredQuery(final String searchText) {
		return buildDiscoveredQueryTemplate("hyperv_DiscoveryItems", "hyperv_DiscoveryItemsStateInfo", CommonConstants.HvType.HYPERV, "MASTERTENANTVID", searchText);
	}

	@Override
	public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
		// In MessageFormat a doubled single quote is a literal quote, so ''{0}'' becomes the
		// substituted value wrapped in SQL quotes, and '''' becomes the empty SQL string ''.
		String sql = " (CASE"
				+ "   WHEN o.TYPE=''{0}'' THEN ''{1}''"
				+ "    WHEN o.TYPE=''{2}'' THEN ''{3}''"
				+ "    ELSE '''' END) ";

		// Only HOST and CLUSTER are matched, by enum ordinal; any other TYPE value falls to ELSE
		// and gets an empty label.
		return MessageFormat.format(sql,
				HypervDiscoveryItem.TYPE.HOST.ordinal(), getItemTypeDisplay(hvType, HypervDiscoveryItem.TYPE.HOST.name()),
				HypervDiscoveryItem.TYPE.CLUSTER.ordinal(), getItemTypeDisplay(hvType, HypervDiscoveryItem.TYPE.CLUSTER.name()));
	}
}
