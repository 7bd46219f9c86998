package com.company.product.hypervisors.hyperv.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the Hyper-V items. They have no node DTO classes of their own, so every
 * node is an {@link InventoryNodeImpl} carrying the item's type and the HYPERV hypervisor type;
 * the extended flag adds nothing. Servers, clusters, hosts, VMs, disks and NICs are replicable;
 * paths and networks are not.
 */
@Component
public class HypervInventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(HypervConstants.TYPE type) {
        return new InventoryNodeImpl()
                .setType(type.getTypeName())
                .setHvType(ApiConstants.HvType.HYPERV.name());
    }

    protected InventoryNode create(HypervDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM)
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setSubType(discoveryItem.getType() != null ? discoveryItem.getType().name() : null)
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true);
    }

    protected InventoryNode create(HypervCluster cluster, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_CLUSTER)
                .setIdentifier(cluster.getId())
                .setVid(InventoryTypeService.toVid(cluster))
                .setName(cluster.getName())
                .setDescription(cluster.getFqdn())
                .setAccessible(cluster.isAccessible())
                .setReplicable(true);
    }

    protected InventoryNode create(HypervHost host, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_HOST)
                .setIdentifier(host.getId())
                .setVid(InventoryTypeService.toVid(host))
                .setName(host.getName())
                .setDescription(host.getHostname())
                .setFlags(host.getFlags())
                .setAccessible(host.isAccessible())
                .setReplicable(true);
    }

    /**
     * The sub type is the VM's power state.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_VM)
                .setIdentifier(vm.getId())
                .setVid(InventoryTypeService.toVid(vm))
                .setName(vm.getName())
                .setSubType(vm.getPowerState() != null ? vm.getPowerState().name() : null)
                .setFlags(vm.getFlags())
                .setAccessible(vm.isAccessible())
                .setReplicable(!Boolean.FALSE.equals(vm.getSupported()));
    }

    /**
     * An invalid disk is still listed, but is not replicable.
     */
    protected InventoryNode create(VirtualDisk disk, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_DISK)
                .setIdentifier(disk.getId())
                .setVid(InventoryTypeService.toVid(disk))
                .setName(disk.getName())
                .setDescription(disk.getFileName())
                .setAccessible(disk.isAccessible())
                .setReplicable(!Boolean.FALSE.equals(disk.getValid()));
    }

    protected InventoryNode create(VirtualNic nic, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_NIC)
                .setIdentifier(nic.getId())
                .setVid(InventoryTypeService.toVid(nic))
                .setName(nic.getName())
                .setDescription(nic.getMac())
                .setAccessible(nic.isAccessible())
                .setReplicable(true);
    }

    protected InventoryNode create(Path path, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_PATH)
                .setIdentifier(path.getId())
                .setVid(InventoryTypeService.toVid(path))
                .setName(path.getName())
                .setAccessible(path.isAccessible())
                .setReplicable(false);
    }

    /**
     * A network is as accessible as its host.
     */
    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        return newNode(HypervConstants.TYPE.HYPERV_NETWORK)
                .setIdentifier(network.getId())
                .setVid(InventoryTypeService.toVid(network))
                .setName(network.getName())
                .setAccessible(network.getHost() == null || network.getHost().isAccessible())
                .setReplicable(false);
    }
}
