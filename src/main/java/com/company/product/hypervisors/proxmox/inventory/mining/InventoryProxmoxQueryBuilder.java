/*
 * Supplies the Proxmox-specific parts of inventory search SQL. The two query builders pass the
 * Proxmox item and state-info table names and the Proxmox hypervisor type to the shared templates
 * of the implemented interface. The item-type expression maps stored type numbers to display
 * labels.
 */
package com.company.product.hypervisors.proxmox.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

import org.springframework.stereotype.Component;

@Component
public class InventoryProxmoxQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("proxmox_DiscoveryItems", CommonConstants.HvType.PROXMOX, null, searchText);
    }

    @Override
    public String buildDiscoveredQuery(final String searchText) {
        return buildDiscoveredQueryTemplate(
                "proxmox_DiscoveryItems",
                "proxmox_DiscoveryItemsStateInfo",
                CommonConstants.HvType.PROXMOX,
                null,
                searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        // MessageFormat reads each doubled quote as one literal quote, so {0} yields o.TYPE='n',
        // where n is the HOST ordinal, and '''' yields an empty string literal. A TYPE that
        // matches neither ordinal displays as empty.
        final String sql = " (CASE   WHEN o.TYPE=''{0}'' THEN ''{1}''    WHEN o.TYPE=''{2}'' THEN ''{3}''    ELSE '''' END) ";
        return MessageFormat.format(
                sql,
                ProxmoxDiscoveryItem.TYPE.HOST.ordinal(),
                getItemTypeDisplay(hvType, ProxmoxDiscoveryItem.TYPE.HOST.name()),
                ProxmoxDiscoveryItem.TYPE.CLUSTER.ordinal(),
                getItemTypeDisplay(hvType, ProxmoxDiscoveryItem.TYPE.CLUSTER.name()));
    }
}
