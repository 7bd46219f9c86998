package com.company.product.hypervisors.vmware.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the nodes of the VMware items. They have no node DTO classes of their own, so every node
 * is an {@link InventoryNodeImpl} carrying the item's type and the VMWARE hypervisor type; the
 * extended flag adds nothing. The containers of VMs and the VMs that can be backed up are
 * replicable; datastores, networks and tags are not.
 */
@Component
public class VmwareInventoryNodeFactory extends AbstractInventoryNodeFactory {

    private static InventoryNodeImpl newNode(VmwareConstants.TYPE type, Identifiable item, String name, boolean accessible) {
        return new InventoryNodeImpl()
                .setType(type.getTypeName())
                .setHvType(ApiConstants.HvType.VMWARE.name())
                .setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(name)
                .setAccessible(accessible);
    }

    private static InventoryNodeImpl newNode(VmwareConstants.TYPE type, Identifiable item, String name) {
        return newNode(type, item, name, ((Hierarchical) item).isAccessible());
    }

    /**
     * The sub type tells a vCenter from a standalone ESXi host.
     */
    protected InventoryNode create(VmwareDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, discoveryItem, discoveryItem.getName(), discoveryItem.isAccessible())
                .setSubType(discoveryItem.getType() != null ? discoveryItem.getType().name() : null)
                .setDescription(discoveryItem.getHost())
                .setReplicable(true);
    }

    protected InventoryNode create(VirtualCenter virtualCenter, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_VC, virtualCenter, virtualCenter.getName()).setReplicable(true);
    }

    protected InventoryNode create(Datacenter datacenter, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_DATACENTER, datacenter, datacenter.getName()).setReplicable(true);
    }

    protected InventoryNode create(Folder folder, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_FOLDER, folder, folder.getName())
                .setSubType(folder.getType() != null ? folder.getType().name() : null)
                .setReplicable(true);
    }

    protected InventoryNode create(Cluster cluster, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_CLUSTER, cluster, cluster.getName()).setReplicable(true);
    }

    protected InventoryNode create(EsxHost host, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_ESX, host, host.getName())
                .setDescription(host.getHostname())
                .setReplicable(true);
    }

    protected InventoryNode create(ResourcePool resourcePool, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, resourcePool, resourcePool.getName()).setReplicable(true);
    }

    /**
     * The sub type tells a VM from a template; a VM that discovery found unsupported is not
     * replicable.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VM, vm, vm.getName())
                .setSubType(vm.getSubType())
                .setFlags(vm.getFlags())
                .setReplicable(!Boolean.FALSE.equals(vm.getSupported()));
    }

    protected InventoryNode create(Datastore datastore, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_DATASTORE, datastore, datastore.getName()).setReplicable(false);
    }

    protected InventoryNode create(DatastoreCluster datastoreCluster, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, datastoreCluster, datastoreCluster.getName()).setReplicable(false);
    }

    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_NETWORK, network, network.getName()).setReplicable(false);
    }

    protected InventoryNode create(Tag tag, boolean fillInExtendedInfo) {
        return newNode(VmwareConstants.TYPE.VMWARE_TAG, tag, tag.getName()).setReplicable(false);
    }
}
