/*
 * Supplies the physical hypervisor's inventory search SQL, passing the physical discovery item
 * tables, the PHYSICAL hypervisor type and the MASTERTENANTVID column to the shared query
 * templates of InventoryHypervisorQueryBuilder. It also builds a SQL CASE expression that turns
 * the numeric item type column into display text.
 */
package com.company.product.hypervisors.physical.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

import org.springframework.stereotype.Component;

@Component
public class InventoryPhysicalQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("physical_DiscoveryItems", CommonConstants.HvType.PHYSICAL, "MASTERTENANTVID", searchText);
    }

    @Override
    public String buildDiscoveredQuery(final String searchText) {
        return buildDiscoveredQueryTemplate("physical_DiscoveryItems", "physical_DiscoveryItemsStateInfo",
                                            CommonConstants.HvType.PHYSICAL,
                                            "MASTERTENANTVID",
                                            searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {

        // MessageFormat reads doubled quotes as one literal quote, so ''{0}'' becomes a quoted
        // value and '''' becomes an empty SQL string literal for unknown types.
        String sql = " (CASE " +
                     "  WHEN o.TYPE=''{0}'' THEN ''{1}'' " +
                     "   WHEN o.TYPE=''{2}'' THEN ''{3}'' " +
                     "   WHEN o.TYPE=''{4}'' THEN ''{5}'' " +
                     "   ELSE '''' END) ";

        // The CASE compares o.TYPE against enum ordinals, so it depends on the stored TYPE values
        // matching the declaration order of LINUX, WINDOWS and AIX; reordering the enum would pair
        // stored types with the wrong labels.
        return MessageFormat.format(sql,
                                    PhysicalDiscoveryItem.TYPE.LINUX.ordinal(),
                                    getItemTypeDisplay(hvType, PhysicalDiscoveryItem.TYPE.LINUX.name()),
                                    PhysicalDiscoveryItem.TYPE.WINDOWS.ordinal(),
                                    getItemTypeDisplay(hvType, PhysicalDiscoveryItem.TYPE.WINDOWS.name()),
                                    PhysicalDiscoveryItem.TYPE.AIX.ordinal(),
                                    getItemTypeDisplay(hvType, PhysicalDiscoveryItem.TYPE.AIX.name()));
    }
}
