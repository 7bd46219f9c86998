/*
 * Supplies the VME pieces of inventory search SQL. buildQuery passes a fixed table name, the VME
 * hypervisor type, a null argument and the search text to the shared buildQueryTemplate.
 * buildItemTypeDisplayFrom yields a CASE fragment that maps a stored type code to a display label.
 */
package com.company.product.hypervisors.vme.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

import org.springframework.stereotype.Component;

@Component
public class InventoryVmeQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate(
                "vme_DiscoveryItems",
                CommonConstants.HvType.VME,
                null,
                searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        final String sql =
                " (CASE " +
                "  WHEN o.TYPE=''{0}'' THEN ''{1}''" +
                "    ELSE '''' " +
                "END) ";
        // In MessageFormat a doubled quote prints one quote. So ''{0}'' becomes an SQL string
        // literal around the manager ordinal, and '''' becomes an empty string literal for every
        // other type.
        return MessageFormat.format(sql,
                VmeDiscoveryItem.TYPE.MANAGER.ordinal(),
                getItemTypeDisplay(hvType, VmeDiscoveryItem.TYPE.MANAGER.name()));
    }
}
