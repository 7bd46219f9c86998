package com.company.product.hypervisors.nutanix.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the Nutanix items. They have no node DTO classes of their own, so every
 * node is an {@link InventoryNodeImpl} carrying the item's type and the NUTANIX hypervisor type;
 * the extended flag adds nothing. Storage containers and networks are not replicable.
 */
@Component
public class NutanixInventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(NutanixConstants.TYPE type, Hierarchical item, boolean replicable) {
        return new InventoryNodeImpl()
                .setType(type.getTypeName())
                .setHvType(ApiConstants.HvType.NUTANIX.name())
                .setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setAccessible(item.isAccessible())
                .setReplicable(replicable);
    }

    protected InventoryNode create(NutanixDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, discoveryItem, true);
    }

    protected InventoryNode create(NutanixCluster cluster, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_CLUSTER, cluster, true);
    }

    protected InventoryNode create(NutanixHost host, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_HOST, host, true);
    }

    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_VM, vm, true);
    }

    protected InventoryNode create(VirtualDisk disk, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_DISK, disk, true);
    }

    protected InventoryNode create(VirtualNic nic, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_NIC, nic, true);
    }

    protected InventoryNode create(StorageContainer storage, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_STORAGE, storage, false);
    }

    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        return newNode(NutanixConstants.TYPE.NUTANIX_NETWORK, network, false);
    }
}
