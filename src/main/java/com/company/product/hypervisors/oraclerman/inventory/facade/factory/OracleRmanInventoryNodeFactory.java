package com.company.product.hypervisors.oraclerman.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the Oracle RMAN items. They have no node DTO classes of their own, so every
 * node is an {@link InventoryNodeImpl} carrying the item's type and the ORACLERMAN hypervisor
 * type; the extended flag adds nothing. Only databases are backed up, so only they are
 * replicable.
 */
@Component
public class OracleRmanInventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(OracleRmanConstants.TYPE type) {
        return new InventoryNodeImpl()
                .setType(type.getTypeName())
                .setHvType(ApiConstants.HvType.ORACLERMAN.name());
    }

    protected InventoryNode create(OracleRmanDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM)
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setDescription(discoveryItem.getHost())
                .setSubType(discoveryItem.getType() != null ? discoveryItem.getType().name() : null)
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(OracleRmanDatabaseGroup group, boolean fillInExtendedInfo) {
        return newNode(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP)
                .setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setAccessible(group.isAccessible())
                .setReplicable(false);
    }

    /**
     * The sub type is the database's state (opened, mounted...).
     */
    protected InventoryNode create(OracleRmanDatabase database, boolean fillInExtendedInfo) {
        return newNode(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE)
                .setIdentifier(database.getId())
                .setVid(InventoryTypeService.toVid(database))
                .setName(database.getName())
                .setDescription(database.getDatabaseName())
                .setSubType(database.getState() != null ? database.getState().name() : null)
                .setAccessible(database.isAccessible())
                .setReplicable(true);
    }
}
