/*
 * Turns discovered VME model objects (manager, cloud, cluster, host, VM, disk, NIC, storage,
 * network, group) into inventory nodes, one overloaded create method per model type. Each overload
 * fills in the same common fields: type value, identifier, vid from InventoryTypeService, name,
 * accessibility and a replicable flag. Type-specific data goes into the matching DTO's constructor
 * or setters. Extended info is attached only for hosts and VMs, and only when fillInExtendedInfo
 * is true. VM extended info reuses the disk and NIC overloads to build child nodes.
 */
package com.company.product.hypervisors.vme.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vme.inventory.model.VmeCloudNodeDto;
import com.company.product.api.hypervisors.vme.inventory.model.VmeClusterNodeDto;
import com.company.product.api.hypervisors.vme.inventory.model.VmeHostExtendedNodeInfo;
import com.company.product.api.hypervisors.vme.inventory.model.VmeHostNodeDto;
import com.company.product.api.hypervisors.vme.inventory.model.VmeStorageNodeDto;
import com.company.product.api.hypervisors.vme.inventory.model.VmeVirtualDiskNode;
import com.company.product.api.hypervisors.vme.inventory.model.VmeVirtualMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.vme.inventory.model.VmeVirtualMachineNodeDto;
import com.company.product.api.hypervisors.vme.inventory.model.VmeVirtualNicNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualDisk;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class VmeInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Builds a plain node with the given type value and the VME hypervisor type. The manager,
     * network and group overloads use it because they need no type-specific DTO.
     */
    private static InventoryNodeImpl newNode(VmeConstants.TYPE type) {
        return new InventoryNodeImpl()
                .setType(type.getValue())
                .setHvType(ApiConstants.HvType.VME.name());
    }

    /**
     * Types the discovery item as VME_MANAGER and marks it replicable. The fillInExtendedInfo flag
     * has no effect here.
     */
    protected InventoryNode create(VmeDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return newNode(VmeConstants.TYPE.VME_MANAGER)
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true);
    }

    /**
     * The cloud's enabled flag and status go into the DTO constructor. The generic setters chained
     * after it then fill in the shared fields.
     */
    protected InventoryNode create(VmeCloud cloud, boolean fillInExtendedInfo) {
        return new VmeCloudNodeDto(cloud.isEnabled(), cloud.getStatus())
                .setType(VmeConstants.TYPE.VME_CLOUD.getValue())
                .setIdentifier(cloud.getId())
                .setVid(InventoryTypeService.toVid(cloud))
                .setName(cloud.getName())
                .setAccessible(cloud.isAccessible())
                .setReplicable(true);
    }

    /**
     * Same shape as the cloud overload: enabled flag and status in the constructor, replicable
     * true, extended-info flag ignored.
     */
    protected InventoryNode create(VmeCluster cluster, boolean fillInExtendedInfo) {
        return new VmeClusterNodeDto(cluster.isEnabled(), cluster.getStatus())
                .setType(VmeConstants.TYPE.VME_CLUSTER.getValue())
                .setIdentifier(cluster.getId())
                .setVid(InventoryTypeService.toVid(cluster))
                .setName(cluster.getName())
                .setAccessible(cluster.isAccessible())
                .setReplicable(true);
    }

    /**
     * Socket count, memory size, enabled, maintenance mode and status are always stored on the
     * host node. Core count is stored only in the extended info.
     */
    protected InventoryNode create(VmeHost host, boolean fillInExtendedInfo) {
        VmeHostNodeDto node = new VmeHostNodeDto(host.getSocketCount(), host.getMemorySize(), host.isEnabled(),
                host.isMaintenanceMode(), host.getStatus());
        // When the flag is false the node has no extended info set, so callers asking for a light
        // node never get the core count.
        if (fillInExtendedInfo) {
            node.setExtendedInfo(new VmeHostExtendedNodeInfo(host.getCoreCount()));
        }
        return node.setType(VmeConstants.TYPE.VME_HOST.getValue())
                .setIdentifier(host.getId())
                .setVid(InventoryTypeService.toVid(host))
                .setName(host.getName())
                .setAccessible(host.isAccessible())
                .setReplicable(true);
    }

    /**
     * The VM node copies its host's vid, licensed-unit UUID and socket count. A VM with a null
     * host, a null host licensed-unit identifier, or a null power state or OS type throws
     * NullPointerException here.
     */
    protected InventoryNode create(VmeVirtualMachine vm, boolean fillInExtendedInfo) {
        Set<String> lids = LicensingUtils.collectLidSet(vm.getLicensedUnitIdentifiers());
        VmeVirtualMachineNodeDto node = new VmeVirtualMachineNodeDto(vm.getPowerState().name(), vm.getOsType().name(),
                InventoryTypeService.toVid(vm.getHost()), vm.getHost().getLicensedUnitIdentifier().toUuid(),
                vm.getHost().getSocketCount(), lids, vm.isWindowsPlatform());
        // Extended info includes the child disk and NIC nodes. Building it walks every disk and
        // NIC, so the cost is paid only when the caller requests it.
        if (fillInExtendedInfo) {
            node.setExtendedInfo(buildVmExtendedInfo(vm));
        }
        return node.setType(VmeConstants.TYPE.VME_VM.getValue())
                .setIdentifier(vm.getId())
                .setVid(InventoryTypeService.toVid(vm))
                .setName(vm.getName())
                .setAccessible(vm.isAccessible())
                .setReplicable(true);
    }

    /**
     * A null capacity or allocated size is stored as 0: capacity null and allocated 2048 gives
     * capacity 0 and allocated 2048. isValid drives both canBeProcessed and replicable, so an
     * invalid disk stays listed but is not replicable.
     */
    protected InventoryNode create(VmeVirtualDisk disk, boolean fillInExtendedInfo) {
        return new VmeVirtualDiskNode()
                .setStorageName(disk.getStorageName())
                .setDiskIdentifier(disk.getDiskIdentifier())
                .setCapacity(disk.getCapacityInKb() != null ? disk.getCapacityInKb() : 0L)
                .setAllocated(disk.getAllocatedInKb() != null ? disk.getAllocatedInKb() : 0L)
                .setCanBeProcessed(disk.isValid())
                .setType(VmeConstants.TYPE.VME_DISK.getValue())
                .setIdentifier(disk.getId())
                .setVid(InventoryTypeService.toVid(disk))
                .setName(disk.getName())
                .setAccessible(disk.isAccessible())
                .setReplicable(disk.isValid());
    }

    /**
     * NICs carry network name, MAC and NIC identifier, and are unconditionally processable and
     * replicable.
     */
    protected InventoryNode create(VmeVirtualNic nic, boolean fillInExtendedInfo) {
        return new VmeVirtualNicNode()
                .setNetworkName(nic.getNetworkName())
                .setMac(nic.getMac())
                .setNicIdentifier(nic.getNicIdentifier())
                .setCanBeProcessed(true)
                .setType(VmeConstants.TYPE.VME_NIC.getValue())
                .setIdentifier(nic.getId())
                .setVid(InventoryTypeService.toVid(nic))
                .setName(nic.getName())
                .setAccessible(nic.isAccessible())
                .setReplicable(true);
    }

    /**
     * Null disk or NIC lists are treated as empty, giving zero-length arrays. Each array slot
     * matches the same index in its source list. Size is the sum of the non-null allocated sizes
     * in KB: disks allocated 1024, null and 512 give 1536.
     */
    private VmeVirtualMachineExtendedNodeInfo buildVmExtendedInfo(VmeVirtualMachine vm) {
        List<VmeVirtualDisk> disks = vm.getVirtualDisks() != null ? vm.getVirtualDisks() : Collections.emptyList();
        List<VmeVirtualNic> nics = vm.getVirtualNics() != null ? vm.getVirtualNics() : Collections.emptyList();
        VmeVirtualDiskNode[] diskNodes = new VmeVirtualDiskNode[disks.size()];
        VmeVirtualNicNode[] nicNodes = new VmeVirtualNicNode[nics.size()];
        long sizeInKb = 0;
        for (int i = 0; i < disks.size(); i++) {
            VmeVirtualDisk disk = disks.get(i);
            // Child disk nodes are built without extended info. The cast holds because the disk
            // overload returns a VmeVirtualDiskNode.
            diskNodes[i] = (VmeVirtualDiskNode) create(disk, false);
            if (disk.getAllocatedInKb() != null) {
                sizeInKb += disk.getAllocatedInKb();
            }
        }
        for (int i = 0; i < nics.size(); i++) {
            // The cast holds because the NIC overload returns a VmeVirtualNicNode.
            nicNodes[i] = (VmeVirtualNicNode) create(nics.get(i), false);
        }
        VmeVirtualMachineExtendedNodeInfo info = new VmeVirtualMachineExtendedNodeInfo()
                .setCpu(vm.getCoreCount())
                .setMemorySize(vm.getMemorySize())
                .setSize(sizeInKb)
                .setHwUuid(vm.getUuid());
        // The host vid is computed again here, so this path also requires a non-null host.
        return info.setHostVid(InventoryTypeService.toVid(vm.getHost()))
                .setDisks(diskNodes)
                .setNics(nicNodes);
    }

    /**
     * Free space and capacity are passed unchanged. The node is never replicable, whatever its
     * state.
     */
    protected InventoryNode create(VmeStorage storage, boolean fillInExtendedInfo) {
        long capacity = storage.getCapacity();
        long free = storage.getFreeSpace();
        // A null online value counts as offline rather than failing on unboxing.
        boolean online = storage.getOnline() != null && storage.getOnline();
        return new VmeStorageNodeDto(free, capacity, online, storage.isActive())
                .setType(VmeConstants.TYPE.VME_STORAGE.getValue())
                .setIdentifier(storage.getId())
                .setVid(InventoryTypeService.toVid(storage))
                .setName(storage.getName())
                .setAccessible(storage.isAccessible())
                .setReplicable(false);
    }

    /**
     * Networks are plain nodes and are never marked replicable.
     */
    protected InventoryNode create(VmeNetwork network, boolean fillInExtendedInfo) {
        return newNode(VmeConstants.TYPE.VME_NETWORK)
                .setIdentifier(network.getId())
                .setVid(InventoryTypeService.toVid(network))
                .setName(network.getName())
                .setAccessible(network.isAccessible())
                .setReplicable(false);
    }

    /**
     * Groups are plain nodes like networks, not replicable, and the extended-info flag is ignored.
     */
    protected InventoryNode create(VmeGroup group, boolean fillInExtendedInfo) {
        return newNode(VmeConstants.TYPE.VME_GROUP)
                .setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setAccessible(group.isAccessible())
                .setReplicable(false);
    }
}
