package com.company.product.hypervisors.nas.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the NAS items. They have no node DTO classes of their own, so every node is
 * an {@link InventoryNodeImpl} carrying the item's type and the NAS hypervisor type; the extended
 * flag adds nothing. Only file shares are backed up, so only they are replicable.
 */
@Component
public class NasInventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(NasConstants.TYPE type) {
        return new InventoryNodeImpl()
                .setType(type.getTypeName())
                .setHvType(ApiConstants.HvType.NAS.name());
    }

    protected InventoryNode create(NasDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(NasConstants.TYPE.NAS_DISCOVERY_ITEM)
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setDescription(discoveryItem.getPath())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(NasGroup group, boolean fillInExtendedInfo) {
        return newNode(NasConstants.TYPE.NAS_GROUP)
                .setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setAccessible(group.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(NasFileShare fileShare, boolean fillInExtendedInfo) {
        return newNode(NasConstants.TYPE.FILE_SHARE)
                .setIdentifier(fileShare.getId())
                .setVid(InventoryTypeService.toVid(fileShare))
                .setName(fileShare.getName())
                .setDescription(fileShare.getPath())
                .setAccessible(fileShare.isAccessible())
                .setReplicable(true);
    }
}
