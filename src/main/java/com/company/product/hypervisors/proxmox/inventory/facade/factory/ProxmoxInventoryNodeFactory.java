/*
 * Converts discovered Proxmox model objects (discovery items, clusters, hosts, storages, networks,
 * pools, virtual machines, virtual disks and NICs) into inventory node DTOs, with one overloaded
 * create method per model type. Each overload copies the shared identity fields (identifier, vid,
 * name, accessibility, replicable) and adds the data specific to its type. Clusters, hosts and
 * virtual machines also call injected services for derived values such as the largest host memory,
 * the transporter on a host, the replica origin or the proxy transporter. When a wrapped lookup
 * fails, the error goes to the inherited alerter and the node is still built from defaults. When
 * extended info is requested, the virtual machine overload calls the disk and NIC overloads to
 * fill its child arrays.
 */
package com.company.product.hypervisors.proxmox.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.proxmox.inventory.model.NetworkNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.OriginalInfoDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxClusterNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxHostExtendedNodeInfo;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxHostNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxPoolNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxStorageNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualDiskNode;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualNicNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose overloads are picked by the static type of the model object passed in, so each
 * model class needs its own create signature.
 */
@Component
public class ProxmoxInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Used only by the host overload to find the transporter deployed on a host.
     */
    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;
    /**
     * Used only by the cluster overload to list the hosts in a cluster.
     */
    @Autowired
    private HostService hostService;
    /**
     * Passed to ProxmoxUtils to resolve the proxy transporter of a discovery item.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only to ask whether a replica virtual machine was replicated from a backup object.
     */
    @Autowired
    private JobService jobService;

    /**
     * Ignores fillInExtendedInfo; a discovery item is always replicable and has no flags set.
     */
    protected InventoryNode create(ProxmoxDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new ProxmoxDiscoveryItemNodeDto()
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    /**
     * Ignores fillInExtendedInfo and reports the largest memory size among the cluster's hosts,
     * not their total.
     */
    protected InventoryNode create(ProxmoxCluster cluster, boolean fillInExtendedInfo) {
        // Stays 0 when the cluster has no hosts or when the host lookup throws.
        long largestMemorySize = 0;
        try {
            List<ProxmoxHost> hosts = hostService.getByCluster(cluster);
            for (ProxmoxHost host : hosts) {
                // Keeps the running maximum, so hosts of 64 and 128 units of memory give 128,
                // whatever their order.
                if (largestMemorySize < host.getMemorySize()) {
                    largestMemorySize = host.getMemorySize();
                }
            }
        } catch (ProxmoxDiscoveryServiceException e) {
            // A failed lookup is only reported, so the node is still built, with memory size 0.
            alerter.error(e);
        }
        ProxmoxClusterNodeDto node = new ProxmoxClusterNodeDto(cluster.getHwVersion(), largestMemorySize);
        // Catches any Exception so that a proxy transporter that cannot be resolved leaves the
        // node without proxy info and does not stop the build.
        try {
            ProxmoxDiscoveryItem di = cluster.getDiscoveryItem();
            // With no discovery item, the proxy transporter is null, and
            // createProxyTransporterNodeInfo then returns null.
            TransporterHost proxyTransporter = di != null ? ProxmoxUtils.getProxyTransporter(gr, di) : null;
            node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
        } catch (Exception e) {
            alerter.error(e);
        }
        return node.setIdentifier(cluster.getId())
                .setVid(InventoryTypeService.toVid(cluster))
                .setName(cluster.getName())
                .setAccessible(cluster.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    /**
     * Builds a host node; fillInExtendedInfo adds only the core count.
     */
    protected InventoryNode create(ProxmoxHost host, boolean fillInExtendedInfo) {
        // Stays null when no transporter is found on the host or when the lookup throws.
        String transporterVid = null;
        try {
            Long transporterHostId = proxmoxTransporterHostService.getTransporterIdOnProxmoxHost(host);
            if (transporterHostId != null) {
                // The transporter vid is built from the transporter type and the returned id, not
                // from a loaded transporter object.
                transporterVid = InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, transporterHostId);
            }
        } catch (ProxmoxTransporterHostServiceException e) {
            alerter.error(e);
        }
        // Constructor arguments go in order: version, hardware version, licensed unit UUID, socket
        // count, transporter vid, memory size; getLicensedUnitIdentifier must be non-null here.
        ProxmoxHostNodeDto node = new ProxmoxHostNodeDto(
                host.getVersion(),
                host.getHwVersion(),
                host.getLicensedUnitIdentifier().toUuid(),
                host.getSocketCount(),
                transporterVid,
                host.getMemorySize());
        try {
            ProxmoxDiscoveryItem di = host.getDiscoveryItem();
            TransporterHost proxyTransporter = di != null ? ProxmoxUtils.getProxyTransporter(gr, di) : null;
            node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
        } catch (Exception e) {
            alerter.error(e);
        }
        // Extended info is built only on request, so plain listings skip the core count.
        if (fillInExtendedInfo) {
            node.setExtendedInfo(new ProxmoxHostExtendedNodeInfo(host.getCoreCount()));
        }
        return node.setIdentifier(host.getId())
                .setVid(InventoryTypeService.toVid(host))
                .setName(host.getName())
                .setAccessible(host.isAccessible())
                .setReplicable(true);
    }

    /**
     * Storage nodes are never replicable, and storage types that ProxmoxUtils does not support are
     * marked disabled instead of being left out.
     */
    protected InventoryNode create(ProxmoxStorage storage, boolean fillInExtendedInfo) {
        return new ProxmoxStorageNodeDto(storage.getFreeSpace(), storage.getCapacity())
                .setSnapshotSupported(storage.isSnapshotSupported())
                .setSnapshotSupportedForTpmDisk(storage.isSnapshotSupportedForTpmDisk())
                .setSnapshotSupported(storage.isSnapshotSupported())
                .setIdentifier(storage.getId())
                .setVid(InventoryTypeService.toVid(storage))
                .setName(storage.getName())
                .setSubType(storage.getType())
                .setReplicable(false)
                .setAccessible(storage.isAccessible())
                .setDisabled(!ProxmoxUtils.isSupportedStorage(storage));
    }

    /**
     * Ignores fillInExtendedInfo; the parent name is filled only when a parent exists.
     */
    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        NetworkNodeDto node = new NetworkNodeDto();
        if (network.getParent() != null) {
            // The parent must implement Identifiable; otherwise this cast throws
            // ClassCastException.
            node.setParentName(((Identifiable) network.getParent()).getName());
        }
        node.setNetworkType(network.getNetworkType())
                .setZone(network.getZone())
                .setVlanAware(network.getVlanAware());

        return node.setIdentifier(network.getId())
                .setVid(InventoryTypeService.toVid(network))
                .setName(network.getName())
                .setSubType(InventoryTypeService.getSubType(network))
                .setAccessible(network.isAccessible())
                .setReplicable(false);
    }

    /**
     * Pools carry only the shared identity fields and the sub type, and are never replicable.
     */
    protected InventoryNode create(ProxmoxPool pool, boolean fillInExtendedInfo) {
        return new ProxmoxPoolNodeDto()
                .setIdentifier(pool.getId())
                .setVid(InventoryTypeService.toVid(pool))
                .setName(pool.getName())
                .setSubType(InventoryTypeService.getSubType(pool))
                .setAccessible(pool.isAccessible())
                .setReplicable(false);
    }

    /**
     * Builds a virtual machine node; the flag's value decides whether disks, NICs, total size and
     * original info are also gathered.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        // The job service is consulted only for replicas, so a VM that is not a replica always
        // reports false here.
        boolean isReplicatedFromBackupObject = false;
        try {
            if (vm.isReplica()) {
                isReplicatedFromBackupObject = jobService.isReplicatedFromBackupObject(vm);
            }
        } catch (Exception err) {
            // Any failure leaves the flag false and only alerts, so the node is still returned.
            alerter.error(err);
        }

        Set<String> lids = LicensingUtils.collectLidSet(vm.getLicensedUnitIdentifiers());

        // vm.getHost() must be non-null, because the host vid, licensed unit UUID and socket count
        // all come from it; the last constructor argument is passed as null.
        VirtualMachineNodeDto node = new VirtualMachineNodeDto(
                vm.getPowerState().toString(),
                InventoryTypeService.toVid(vm.getHost()),
                vm.getHost().getLicensedUnitIdentifier().toUuid(),
                vm.getHost().getSocketCount(),
                lids,
                vm.isWindowsPlatform(),
                vm.getReplicationState().toString(),
                vm.getOsType().name(),
                vm.getIsTemplate(),
                null);
        node.setIsReplica(vm.isReplica())
                .setIsReplicatedFromBackupObject(isReplicatedFromBackupObject)
                .setSubType(InventoryTypeService.getSubType(vm));
        // Replicability follows the VM's supported flag, unlike the discovery item, cluster and
        // host nodes, which are always replicable.
        node.setIdentifier(vm.getId())
                .setVid(InventoryTypeService.toVid(vm))
                .setName(vm.getName())
                .setAccessible(vm.isAccessible())
                .setReplicable(vm.getSupported())
                .setFlags(0L);

        try {
            ProxmoxDiscoveryItem di = vm.getDiscoveryItem();
            TransporterHost proxyTransporter = di != null ? ProxmoxUtils.getProxyTransporter(gr, di) : null;
            node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
        } catch (Exception e) {
            alerter.error(e);
        }

        if (fillInExtendedInfo) {
            // Holds the running sum of the allocated KB of all disks; the 0 passed to setSize
            // below is replaced at the end of the loop.
            long size = 0;
            VirtualMachineExtendedNodeInfo info = 
                    new VirtualMachineExtendedNodeInfo()
                            .setStorageVid(null)
                            .setHwUuid(vm.getUuid())
                            .setVersion(1L)
                            .setCpu(vm.getCoreCount())
                            .setMemorySize(vm.getMemorySize())
                            .setSize(size);
            // The arrays are sized from the lists and attached to info before they are filled;
            // because the same array objects are set, info sees the entries written later.
            VirtualDiskNode[] disks = new VirtualDiskNode[vm.getVirtualDisks().size()];
            VirtualNicNode[] nics = new VirtualNicNode[vm.getVirtualNics().size()];
            info.setDisks(disks)
                    .setNics(nics);
            info.setHostVid(InventoryTypeService.toVid(vm.getHost()))
                    .setIsNativeAppAwareModeSupport(false);
            List<VirtualDisk> virtualDisks = vm.getVirtualDisks();
            for (int i = 0; i < virtualDisks.size(); i++) {
                VirtualDisk disk = virtualDisks.get(i);
                // Child nodes are built without extended info; the cast relies on the virtual disk
                // overload returning a VirtualDiskNode.
                disks[i] = (VirtualDiskNode) create(disk, false);
                // Two disks with 1048576 KB and 2097152 KB allocated give a size of 3145728 KB.
                size += disk.getAllocatedInKb();
            }
            info.setSize(size);
            List<VirtualNic> virtualNics = vm.getVirtualNics();
            for (int i = 0; i < virtualNics.size(); i++) {
                VirtualNic nic = virtualNics.get(i);
                // The cast relies on the NIC overload returning a VirtualNicNode.
                nics[i] = (VirtualNicNode) create(nic, false);
            }
            // The null check is needed because toOriginalInfoDto reads the original info without
            // checking it.
            if (vm.getOriginalInfo() != null) {
                info.setOriginalInfo(toOriginalInfoDto(vm));
            }
            node.setExtendedInfo(info);
        }

        return node;
    }

    /**
     * Copies the VM's original info into a DTO, turning the three differential tracking enums into
     * their constant names; each of those enums must be non-null, or .name() throws
     * NullPointerException.
     */
    @NotNull
    private static OriginalInfoDto toOriginalInfoDto(VirtualMachine vm) {
        OriginalInfo originalInfo = vm.getOriginalInfo();
        return new OriginalInfoDto(originalInfo.getId(),
                originalInfo.getVid(),
                originalInfo.getName(),
                originalInfo.getLuVid(),
                originalInfo.getStorageVid(),
                originalInfo.getPoolVid(),
                originalInfo.getDifferentialTrackingMode().name(),
                originalInfo.getDifferentialTrackingFallbackMode().name(),
                originalInfo.getDifferentialTrackingFallbackBehavior().name());
    }

    /**
     * Sizes are kept in KB, and a disk's validity sets both canBeProcessed and replicable; its
     * accessibility comes from the VM it is installed in, which must be non-null.
     */
    protected InventoryNode create(VirtualDisk virtualDisk, boolean fillInExtendedInfo) {
        return new VirtualDiskNode(false, false)
                .setDiskIdentifier(virtualDisk.getDiskIdentifier())
                .setCapacity(virtualDisk.getCapacityInKb())
                .setAllocated(virtualDisk.getAllocatedInKb())
                .setCanBeProcessed(virtualDisk.isValid())
                .setStorageVid(virtualDisk.getStorage() == null ? null
                        : InventoryTypeService.toVid(virtualDisk.getStorage()))
                .setIdentifier(virtualDisk.getId())
                .setVid(InventoryTypeService.toVid(virtualDisk))
                .setName(virtualDisk.getName())
                .setAccessible(virtualDisk.getInstalledInVm().isAccessible())
                .setReplicable(virtualDisk.isValid());
    }

    /**
     * NICs are always marked processable and replicable; accessibility comes from the VM they are
     * installed in, which must be non-null.
     */
    protected InventoryNode create(VirtualNic virtualNic, boolean fillInExtendedInfo) {
        return new VirtualNicNode()
                .setNicIdentifier(virtualNic.getNicIdentifier())
                .setCanBeProcessed(true)
                .setNetworkVid(virtualNic.getNetwork() == null ? null
                        : InventoryTypeService.toVid(virtualNic.getNetwork()))
                .setIdentifier(virtualNic.getId())
                .setVid(InventoryTypeService.toVid(virtualNic))
                .setName(virtualNic.getName())
                .setAccessible(virtualNic.getInstalledInVm().isAccessible())
                .setReplicable(true);
    }

    /**
     * Returns null for a null host, so callers can pass in the result of a lookup that found
     * nothing.
     */
    private ProxyTransporterNodeInfo createProxyTransporterNodeInfo(TransporterHost transporterHost) {
        if (transporterHost == null) {
            return null;
        }
        // Only the vid and name come from the transporter; the type and the remaining arguments
        // are fixed values.
        return new ProxyTransporterNodeInfo(InventoryTypeService.toVid(transporterHost),
                ApiConstants.TYPE.TRANSPORTER,
                null, null, false,
                transporterHost.getName(),
                true);
    }

}
