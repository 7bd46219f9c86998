/*
 * Builds and keeps up to date a fixed emulated Proxmox inventory for a discovery item: one node,
 * two VMs with one disk each, two storages and four networks. Each row is looked up by a uuid
 * derived from the owning item or host id, so a repeated refresh updates the existing rows instead
 * of adding duplicates. emulateRefresh marks the item UPDATING, creates the host first because
 * every other row references it, and then sets the item to OK. accountEmulated creates or
 * refreshes a recovered VM and consumes the power state that recovered stored for that VM id. The
 * two static maps hold recovered power states and snapshot names apart from any stored entity.
 */
package com.company.product.emulation.plugin.proxmox.discovery;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The maps are static, so every instance of this service shares them, and their entries last for
 * the whole JVM.
 */
@Service
public class ProxmoxDiscoveryEmulator {

    /**
     * Whether the emulated plugin left each VM that it recovered running, by VM id, until the VM is
     * accounted.
     */
    private static final Map<Long, Boolean> RECOVERED_POWERED_ON = new ConcurrentHashMap<>();

    /**
     * The names of the snapshots taken of each emulated VM, by VM uuid.
     */
    private static final Map<String, Set<String>> SNAPSHOTS = new ConcurrentHashMap<>();

    @Autowired
    private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;
    @Autowired
    private GenericResolver gr;

    public ProxmoxDiscoveryItem emulateRefresh(ProxmoxDiscoveryItem di) {
        try {
            proxmoxDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            // The inventory is built on the reattached item rather than on di. The status was
            // already set on di before this point.
            ProxmoxDiscoveryItem attached = gr.reattach(di);
            ProxmoxHost host = findOrCreateHost(attached);
            // Creating VM 100 also creates the local-zfs storage through its disk, so on a first
            // refresh the local-zfs call below only finds that row.
            findOrCreateVm(host, 100L, "win10");
            findOrCreateVm(host, 101L, "l26");
            findOrCreateStorage(host, "local", "dir", "backup,vztmpl,iso", 1486430797824L, 1464006082560L);
            // An existing storage only gets a new updated time, so the capacity and free space
            // passed here apply only when the row is first created.
            findOrCreateStorage(host, "local-zfs", "zfspool", "rootdir,images", 1821036978176L, 1464006115328L);
            findOrCreateNetwork(host, "vmbr0");
            // Unlike the other rows, an existing network has its type, zone, vlan flag and
            // comments rewritten from these arguments on every refresh.
            findOrCreateNetwork(host, "vnet100", "vnet", "nkvsim", false, "Acme SDN test vnet");
            findOrCreateNetwork(host, "vnet200", "vnet", "nkvvlan", false, "Acme VLAN vnet");
            findOrCreateNetwork(host, "vnet300", "vnet", "nkvsim", true, "Acme vlan-aware vnet");
            return proxmoxDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
        } catch (ProxmoxDiscoveryServiceException e) {
            // The checked service exception is rethrown unchecked, so callers never have to
            // declare ProxmoxDiscoveryServiceException.
            throw new RuntimeException(e);
        }
    }

    /**
     * The emulated plugin recovered a VM of the id, powered on or not as its job asked.
     */
    public static void recovered(long vmId, Boolean poweredOn) {
        // Both null and FALSE store false; only TRUE stores true. A later call for the same id
        // replaces the earlier value.
        RECOVERED_POWERED_ON.put(vmId, Boolean.TRUE.equals(poweredOn));
    }

    /**
     * Takes a snapshot of the name of the emulated VM.
     */
    public static void takeSnapshot(String vmUuid, String name) {
        // A set is created for a uuid on its first snapshot. Adding a name twice leaves it stored
        // once.
        SNAPSHOTS.computeIfAbsent(vmUuid, uuid -> ConcurrentHashMap.newKeySet()).add(name);
    }

    /**
     * Whether the emulated VM has a snapshot of the name; with remove, the snapshot is removed.
     */
    public static boolean findSnapshot(String vmUuid, String name, boolean remove) {
        Set<String> names = SNAPSHOTS.get(vmUuid);
        // An unknown uuid gives false and adds nothing to the map. With remove, the result is true
        // only if the name was present; a set left empty stays in the map.
        return names != null && (remove ? names.remove(name) : names.contains(name));
    }

    /**
     * Finds or creates an emulated recovered VM on the given host (or on the discovery item's
     * emulated node when no host is given). Without a VM id, a random id from 900 to 998 is used.
     */
    public VirtualMachine accountEmulated(Long vmId, ProxmoxDiscoveryItem di, ProxmoxHost host) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // With no host given, the item's emulated node is found or created, the same node that
        // emulateRefresh uses.
        ProxmoxHost attachedHost = host != null
                ? gr.reattach(host)
                : findOrCreateHost(gr.reattach(di));
        // The remainder is 0 to 98, so the id falls in 900 to 998. For example, low bits of 12345
        // give 12345 % 99 = 69, so the id is 969. The random id is not checked against VMs that
        // already exist.
        long resolvedVmId = vmId != null ? vmId : 900L + Math.abs(UUID.randomUUID().getLeastSignificantBits()) % 99L;
        // The "recovered" prefix keeps this uuid apart from the uuid of a refresh VM with the same
        // id on the same host. The same host and id always map to the same uuid.
        String uuid = resolvedVmId + "~" + java.util.UUID.nameUUIDFromBytes(("emu-pve-recovered-" + attachedHost.getId() + "-" + resolvedVmId).getBytes());
        // The entry is removed before the lookup, so the stored power state is used up even when
        // an existing VM is found. In that case the VM's power state is left unchanged.
        Boolean poweredOn = RECOVERED_POWERED_ON.remove(resolvedVmId);
        VirtualMachine existing = gr.getSingleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (existing != null) {
            existing.setUpdated(now);
            return gr.save(existing);
        }
        // Unlike the VMs created by a refresh, a recovered VM gets no disk.
        VirtualMachine vm = new VirtualMachine()
                .setHost(attachedHost)
                .setName("emu-pve-recovered-vm-" + resolvedVmId)
                .setSupported(true)
                .setUuid(uuid)
                .setVmId(resolvedVmId)
                .setSize(-1024L)
                .setCoreCount(1)
                .setMemorySize(2048L)
                .setVirtualDisks(new java.util.ArrayList<>())
                .setVirtualNics(new java.util.ArrayList<>())
                .setOsType("l26")
                .setClustered(false)
                .setIsReplica(false)
                .setAdded(now)
                .setUpdated(now)
                .setIsTemplate(false);
        vm.setCondition(Hierarchical.CONDITION.NORMAL);
        // Only an explicit false gives OFF. A missing entry (null) gives ON. Because recovered
        // maps null to false, recovered(id, null) gives OFF.
        vm.setPowerState(Boolean.FALSE.equals(poweredOn) ? VmSummaryProvider.POWER_STATE.OFF : VmSummaryProvider.POWER_STATE.ON);
        return gr.save(vm);
    }

    private ProxmoxHost findOrCreateHost(ProxmoxDiscoveryItem di) {
        // One node exists per discovery item; its hostname is copied from the item only when the
        // node is first created.
        String uuid = "node/emu-pve-node-" + di.getId();
        DateTime now = DatetimeUtils.getCurrentDatetime();
        ProxmoxHost existing = gr.getSingleByAttribute(ProxmoxHost.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (existing != null) {
            existing.setUpdated(now);
            return gr.save(existing);
        }
        ProxmoxHost host = new ProxmoxHost()
                .setDiscoveryItem(di)
                .setName("emu-pve-node-" + di.getId())
                .setUuid(uuid)
                .setHostname(di.getHost())
                .setCoreCount(6)
                .setSocketCount(1)
                .setMemorySize(63970L)
                .setVersion("8.4.0")
                .setAdded(now)
                .setUpdated(now);
        host.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(host);
    }

    private VirtualMachine findOrCreateVm(ProxmoxHost host, long vmId, String osType) {
        // The uuid has the form "vmId~name-based UUID" built from the host id and VM id, for
        // example "100~…" for VM 100.
        String uuid = vmId + "~" + java.util.UUID.nameUUIDFromBytes(("emu-pve-" + host.getId() + "-" + vmId).getBytes());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        VirtualMachine existing = gr.getSingleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (existing != null) {
            existing.setUpdated(now);
            return gr.save(existing);
        }
        VirtualMachine vm = new VirtualMachine()
                .setHost(host)
                .setName("emu-vm-" + vmId)
                .setSupported(true)
                .setUuid(uuid)
                .setVmId(vmId)
                .setSize(-1024L)
                .setCoreCount(1)
                .setMemorySize(2048L)
                .setVirtualDisks(new ArrayList<>())
                .setVirtualNics(new ArrayList<>())
                .setOsType(osType)
                .setClustered(false)
                .setIsReplica(false)
                .setAdded(now)
                .setUpdated(now)
                .setIsTemplate(false);
        vm.setCondition(Hierarchical.CONDITION.NORMAL);
        vm.setPowerState(VmSummaryProvider.POWER_STATE.ON);
        // The VM is new and its disk list is empty, so this always adds the scsi0 disk before the
        // single save below.
        ensureVmDisks(vm, host);
        return gr.save(vm);
    }

    private void ensureVmDisks(VirtualMachine vm, ProxmoxHost host) {
        // Returns early when the VM already has disks, so a VM never gets a second scsi0 disk.
        if (vm.getVirtualDisks() != null && !vm.getVirtualDisks().isEmpty()) {
            return;
        }
        if (vm.getVirtualDisks() == null) {
            vm.setVirtualDisks(new ArrayList<>());
        }
        // Uses the same arguments as the local-zfs call in emulateRefresh, so both calls resolve
        // to one storage row for the host.
        ProxmoxStorage storage = findOrCreateStorage(host, "local-zfs", "zfspool", "rootdir,images", 1821036978176L, 1464006115328L);
        // For VM 100 the disk uuid is "local-zfs:vm-100-disk-0.qcow2". The capacity of 33554432 KB
        // is 32 GiB, of which 16 GiB is allocated.
        VirtualDisk disk = new VirtualDisk()
                .setName("scsi0")
                .setUuid(storage.getName() + ":vm-" + vm.getVmId() + "-disk-0.qcow2")
                .setCapacityInKb(33554432L)
                .setAllocatedInKb(16777216L)
                .setValid(true)
                .setStorage(storage)
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setInstalledInVm(vm);
        vm.getVirtualDisks().add(disk);
    }

    private ProxmoxStorage findOrCreateStorage(ProxmoxHost host, String storageId, String type, String content, long capacity, long freeSpace) {
        // Storage is unique per host and storage id, so "local" on two hosts gives two rows.
        String uuid = "emu-pve-stor-" + host.getId() + "-" + storageId;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        ProxmoxStorage existing = gr.getSingleByAttribute(ProxmoxStorage.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (existing != null) {
            existing.setUpdated(now);
            return gr.save(existing);
        }
        // A new storage is linked to this host alone.
        List<ProxmoxHost> hosts = new ArrayList<>();
        hosts.add(host);
        ProxmoxStorage storage = new ProxmoxStorage()
                .setHosts(hosts)
                .setName(storageId)
                .setUuid(uuid)
                .setCapacity(capacity)
                .setFreeSpace(freeSpace)
                .setContent(content)
                .setType(type)
                .setAdded(now)
                .setUpdated(now);
        storage.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(storage);
    }

    private Network findOrCreateNetwork(ProxmoxHost host, String ifName) {
        // A plain bridge has no zone, vlan flag or comments, and these nulls overwrite an existing
        // row as well.
        return findOrCreateNetwork(host, ifName, "bridge", null, null, null);
    }

    private Network findOrCreateNetwork(ProxmoxHost host, String ifName,
                                        String networkType, String zone,
                                        Boolean vlanAware, String comments) {
        String uuid = "emu-pve-net-" + host.getId() + "-" + ifName;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        Network existing = gr.getSingleByAttribute(Network.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (existing != null) {
            existing.setNetworkType(networkType)
                    .setZone(zone)
                    .setVlanAware(vlanAware)
                    .setComments(comments)
                    .setUpdated(now);
            return gr.save(existing);
        }
        Network net = new Network()
                .setHost(host)
                .setName(ifName)
                .setUuid(uuid)
                .setNetworkType(networkType)
                .setZone(zone)
                .setVlanAware(vlanAware)
                .setComments(comments)
                .setAdded(now)
                .setUpdated(now);
        net.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(net);
    }
}
