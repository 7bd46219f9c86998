/*
 * Supplies the VMware-specific SQL fragments for inventory search. Both query methods pass the
 * VMware discovery-item table names, the VMware hypervisor type and a tenant column to templates
 * inherited from the implemented interface. buildItemTypeDisplayFrom turns the numeric o.TYPE
 * column into a display label.
 */
package com.company.product.hypervisors.vmware.inventory.mining;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

import org.springframework.stereotype.Component;

@Component
public class InventoryVmwareQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("vmware_DiscoveryItems", HvType.VMWARE, "MASTERTENANTVID", searchText);
    }

    @Override
    public String buildDiscoveredQuery(final String searchText) {
        return buildDiscoveredQueryTemplate("vmware_DiscoveryItems", "vmware_DiscoveryItemsStateInfo", HvType.VMWARE, "MASTERTENANTVID", searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final HvType hvType) {
        // In MessageFormat a doubled quote yields one literal quote, so ''{1}'' becomes a quoted
        // SQL string literal and '''' becomes the SQL empty string ''. The enum ordinals fill {0}
        // and {2}, so rows whose type is neither VC nor ESX get an empty label.
        String sql =
                " (CASE " +
                        "  WHEN o.TYPE={0} THEN ''{1}''  " +
                        "  WHEN o.TYPE={2} THEN ''{3}''  " +
                        "  ELSE '''' END) ";

        return MessageFormat.format(sql,
                VmwareDiscoveryItem.TYPE.VC.ordinal(), getItemTypeDisplay(hvType, VmwareDiscoveryItem.TYPE.VC.name()),
                VmwareDiscoveryItem.TYPE.ESX.ordinal(), getItemTypeDisplay(hvType, VmwareDiscoveryItem.TYPE.ESX.name()));
    }
}
