package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualDisk;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualNic;
import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.model.RefDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VmeVolumes;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Discovery of the VM on the host
 */
@Service("VmeVirtualMachineService")
public class VirtualMachineService {

    /**
     * VME reports memory sizes in bytes; memory is stored in megabytes.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmeDiscoveryDao dao;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Discover a VM from a listing {@link InstanceDto}.
     * <p> When the instance embeds a guest server with an id (and the instance has an id),
     * the VM is keyed by that guest server's id; otherwise the instance itself is
     * discovered together with the (possibly {@code null}) embedded guest server.
     */
    @Transactional(rollbackFor = Throwable.class)
    public VmeVirtualMachine discover(final VmeHost host, final InstanceDto instance, final DateTime timestamp){
        // rollbackFor Throwable makes checked exceptions roll the transaction back as well.
        final ServerDto guestServer = embeddedGuestServer(instance);
        // The guest-keyed path needs both ids. soleBackingServer is true only when the instance
        // has at most one guest server.
        if (guestServer != null && guestServer.getId() != null && instance.getId() != null) {
            return discoverFromGuest(host, guestServer, instance.getId(), instance.getName(),
                    countGuestServers(instance) <= 1, timestamp);
        }
        return discover(host, instance, guestServer, timestamp);
    }

    /**
     * Discover a VM from an {@link InstanceDto instance} and its optional {@link ServerDto
     * guest server}. The VM is keyed within the cluster by the instance uuid, else its id.
     * The guest server, when present, supplies the OS type, external id, disk details, NICs
     * and IP addresses. An instance backed by more than one guest server is rejected.
     */
    @Transactional(rollbackFor = Throwable.class)
    public VmeVirtualMachine discover(final VmeHost host,
                                      final InstanceDto instance,
                                      final ServerDto guestServer,
                                      final DateTime timestamp) {
        // Rejected before any lookup or write, so nothing is persisted for a multi-server
        // instance.
        if (countGuestServers(instance) > 1) {
            throw new IllegalArgumentException("VME VM " + instance.getName() + " (id "
                    + instance.getId() + ") spans " + countGuestServers(instance)
                    + " guest servers; multi-server instances are not supported");
        }
        // The reattached host, not the argument, is linked to the VM and used to read cluster and
        // cloud.
        VmeHost h = gr.reattach(host);
        // The uuid falls back to the numeric id as a string; the lookup is scoped to the host's
        // cluster.
        final String uuid = instance.getUuid() != null ? instance.getUuid() : String.valueOf(instance.getId());
        VmeVirtualMachine vm = dao.findVmByCluster(h.getCluster().getId(), uuid);
        if (vm == null) {
            vm = new VmeVirtualMachine().setHost(h).setUuid(uuid).setAdded(timestamp);
        } else {
            vm.setHost(h);   // in case host changed
        }
        vm.setName(instance.getName())
          .setVmId(instance.getId())
          .setOsType(resolveOsType(guestServer))
          .setPowerState(resolvePowerState(instance.getStatus()))
          .setCoreCount(instance.getMaxCores() != null ? instance.getMaxCores().intValue() : 0)
          .setMemorySize(instance.getMaxMemory() != null ? instance.getMaxMemory() / BYTES_PER_MB : 0L)
          .setExternalId(guestServer != null ? guestServer.getExternalId() : null)
          .setCloudId(h.getCluster().getCloud().getId())
          .setClusterId(h.getCluster().getId())
          .setUpdated(timestamp);
        // Any earlier condition is reset on every successful discovery.
        vm.setCondition(Hierarchical.CONDITION.NORMAL);
        alerter.l7info(Options.prefixedBy(h), "vme.services.discovery.vm", vm.getName(), vm.getUuid(),
                instance.getStatus(), vm.getPowerState());
        updateDisks(vm, instance, guestServer, timestamp);
        updateNics(vm, guestServer, timestamp);
        updateIpAddresses(vm, guestServer);
        // The size is read only after the disk, NIC and IP updates have run.
        vm.setSize(vm.getCapacityKb());
        return gr.save(vm);
    }

    /**
     * Discover a VM from a guest server alone, taking the VM id from the guest server's
     * {@code instance} reference.
     * @param host the host the guest server belongs to
     * @param guestServer the guest server to discover
     * @param displayName the listing record's display name, taking precedence over the
     * guest's own {@code name}; {@code null} falls back to the guest name
     * @param soleBackingServer {@code true} when the instance this guest backs spans exactly
     * one guest server — only then may a lone unidentified record be adopted without a match
     * @throws IllegalArgumentException when the guest server has no instance reference
     */
    @Transactional(rollbackFor = Throwable.class)
    public VmeVirtualMachine discover(final VmeHost host,
                                      final ServerDto guestServer,
                                      final String displayName,
                                      final boolean soleBackingServer,
                                      final DateTime timestamp) {
        // Only the instance reference's id is used; the guest's own fields supply everything else.
        final RefDto instRef = guestServer.getInstance();
        if (instRef == null || instRef.getId() == null) {
            throw new IllegalArgumentException("VME guest server " + guestServer.getName()
                    + " (id " + guestServer.getId() + ") carries no instance reference");
        }
        return discoverFromGuest(host, guestServer, instRef.getId(), displayName, soleBackingServer, timestamp);
    }

    /**
     * Discover a guest server against an already resolved instance id.
     */
    @Transactional(rollbackFor = Throwable.class)
    public VmeVirtualMachine discover(final VmeHost host,
                                      final ServerDto guestServer,
                                      final Long instanceId,
                                      final String displayName,
                                      final boolean soleBackingServer,
                                      final DateTime timestamp) {
        // The caller supplies the instance id and soleBackingServer instead of taking them from
        // the guest server.
        return discoverFromGuest(host, guestServer, instanceId, displayName, soleBackingServer, timestamp);
    }

    /**
     * Fold a guest server report into the VM stored for the guest server's id. Without one,
     * an existing record is adopted when {@link #findAdoptable} finds a match, else a new
     * one keyed by the guest server's identity is created.
     * @param displayName listing display name, taking precedence over the guest {@code name}
     */
    private VmeVirtualMachine discoverFromGuest(final VmeHost host,
                                                final ServerDto guestServer,
                                                final Long instanceId,
                                                final String displayName,
                                                final boolean soleBackingServer,
                                                final DateTime timestamp) {
        VmeHost h = gr.reattach(host);
        final Long cloudId = h.getCluster().getCloud().getId();
        // The lookup is by cloud and guest-server id, so a VM keeps its record when it moves
        // between hosts or clusters of the same cloud.
        VmeVirtualMachine vm = dao.findVmByCloudAndServerId(cloudId, guestServer.getId());
        if (vm == null) {
            // first contact with this serverId: adopt an unclaimed record for the same
            // owning instance, otherwise create a new one keyed by the guest identity
            vm = adoptOrCreate(cloudId, instanceId, guestServer, h, soleBackingServer, timestamp);
        } else {
            vm.setHost(h);   // in case host changed
        }
        // Writing serverId here is what claims an adopted record, so later passes find it by
        // findVmByCloudAndServerId.
        vm.setServerId(guestServer.getId())
          .setName(displayName != null ? displayName : guestServer.getName())
          .setVmId(instanceId)
          .setOsType(resolveOsType(guestServer))
          .setPowerState(resolveServerPowerState(guestServer.getPowerState()))
          .setCoreCount(guestServer.getMaxCores() != null ? guestServer.getMaxCores().intValue() : 0)
          .setMemorySize(guestServer.getMaxMemory() != null ? guestServer.getMaxMemory() / BYTES_PER_MB : 0L)
          .setExternalId(guestServer.getExternalId())
          .setCloudId(cloudId)
          .setClusterId(h.getCluster().getId())
          .setUpdated(timestamp);
        vm.setCondition(Hierarchical.CONDITION.NORMAL);
        alerter.l7info(Options.prefixedBy(h), "vme.services.discovery.vm", vm.getName(), vm.getUuid(),
                guestServer.getStatus(), vm.getPowerState());
        updateDisksFromGuest(vm, guestServer, timestamp);
        updateNics(vm, guestServer, timestamp);
        updateIpAddresses(vm, guestServer);
        vm.setSize(vm.getCapacityKb());
        return gr.save(vm);
    }

    /**
     * Load every identified VM of the cloud keyed by its guest-server id, with disks and
     * NICs loaded ({@link VmeDiscoveryDao#listIdentifiedVmsWithChildren}). A guest-server
     * id reported by two records maps last-wins.
     */
    @Transactional(readOnly = true)
    public Map<Long, VmeVirtualMachine> loadByServerId(final Long cloudId) {
        // Insertion order is lost; callers look VMs up by server id only.
        Map<Long, VmeVirtualMachine> byServerId = new HashMap<>();
        for (VmeVirtualMachine vm : dao.listIdentifiedVmsWithChildren(cloudId)) {
            byServerId.put(vm.getServerId(), vm);
        }
        return byServerId;
    }

    /**
     * Check that the stored record already matches the guest server report: condition,
     * host link, cluster, the mutable fields, disks, NICs and IP addresses. The name is
     * compared against the listing display name, falling back to the guest's own
     * {@code name}, exactly as the update paths persist it.
     */
    public boolean isUnchanged(final VmeVirtualMachine stored,
                               final VmeHost host,
                               final ServerDto guestServer,
                               final Long instanceId,
                               final String displayName) {
        // Must mirror the fields discoverFromGuest writes. A field added there but not here lets a
        // changed report pass as unchanged, so only its timestamp is stamped and the change is
        // never saved.
        if (stored.getCondition() != Hierarchical.CONDITION.NORMAL
                || stored.getHost() == null
                || !Objects.equals(stored.getHost().getId(), host.getId())
                || !Objects.equals(stored.getClusterId(), host.getCluster().getId())
                || !Objects.equals(stored.getVmId(), instanceId)
                || !Objects.equals(stored.getName(), displayName != null ? displayName : guestServer.getName())
                || !Objects.equals(stored.getOsTypeCode(), resolveOsType(guestServer))
                || stored.getPowerState() != resolveServerPowerState(guestServer.getPowerState())
                || !Objects.equals(stored.getCoreCount(),
                    guestServer.getMaxCores() != null ? guestServer.getMaxCores().intValue() : 0)
                || !Objects.equals(stored.getMemorySize(),
                    guestServer.getMaxMemory() != null ? guestServer.getMaxMemory() / BYTES_PER_MB : 0L)
                || !Objects.equals(stored.getExternalId(), guestServer.getExternalId())) {
            return false;
        }
        // Disks, NICs and IPs are compared as sets, so order and exact duplicates do not count as
        // a change.
        return storedDiskKeys(stored).equals(reportedDiskKeys(guestServer))
                && storedNicKeys(stored).equals(reportedNicKeys(guestServer))
                && ipSet(stored.getIpAddresses()).equals(ipSet(reportedIpAddresses(guestServer)));
    }

    /**
     * Stamp {@code updated} for the VMs of the cloud with the given guest-server ids,
     * without a full save. Nothing is stamped when no ids are given.
     */
    @Transactional(rollbackFor = Throwable.class)
    public int stampSeen(final Long cloudId, final Collection<Long> serverIds, final DateTime timestamp) {
        // With no ids the DAO is not called at all.
        return serverIds.isEmpty() ? 0 : dao.stampUpdatedByServerIds(cloudId, serverIds, timestamp);
    }

    // ---- disk/NIC fingerprints for change detection ----

    private static Set<String> storedDiskKeys(VmeVirtualMachine vm) {
        Set<String> keys = new HashSet<>();
        if (vm.getVirtualDisks() != null) {
            for (VmeVirtualDisk d : vm.getVirtualDisks()) {
                keys.add(diskKey(d.getName(), d.getUuid(), d.getCapacityInKb(), d.getAllocatedInKb(),
                        d.getDeviceDisplayName(), d.getStorageName(), d.isValid()));
            }
        }
        return keys;
    }

    /**
     * Must apply the same volume filter and the same size and storage derivation as
     * updateDisksFromGuest, or unchanged guests are seen as changed, or changed ones as unchanged.
     */
    private Set<String> reportedDiskKeys(ServerDto guestServer) {
        Set<String> keys = new HashSet<>();
        if (guestServer.getVolumes() != null) {
            for (VolumeDto v : guestServer.getVolumes()) {
                if (!isSupportedGuestVolume(v)) continue;
                final Long usedStorageBytes = v.getUsedStorage();
                // Allocated size uses the used bytes only when positive, else the max size, else
                // 0, divided down to KB with truncation. For example, used 0 and max 10737418240
                // give 10485760 KB; used 5000 bytes gives 4 KB.
                final long allocatedInKb = (usedStorageBytes != null && usedStorageBytes > 0
                        ? usedStorageBytes : v.getMaxStorage() != null ? v.getMaxStorage() : 0L) / 1024L;
                keys.add(diskKey(diskName(v, v.getDeviceDisplayName()), diskUuid(v),
                        v.getMaxStorage() != null ? v.getMaxStorage() / 1024L : 0L,
                        allocatedInKb,
                        v.getDeviceDisplayName(),
                        v.getDatastore() != null ? v.getDatastore().getName() : null,
                        true));
            }
        }
        return keys;
    }

    private static String diskKey(String name, String uuid, Long capacityInKb, Long allocatedInKb,
                                  String deviceDisplayName, String storageName, boolean valid) {
        // Nulls render as the text "null", so a missing field and the literal string "null"
        // produce the same key.
        return name + "|" + uuid + "|" + capacityInKb + "|" + allocatedInKb
                + "|" + deviceDisplayName + "|" + storageName + "|" + valid;
    }

    private static Set<String> storedNicKeys(VmeVirtualMachine vm) {
        Set<String> keys = new HashSet<>();
        if (vm.getVirtualNics() != null) {
            for (VmeVirtualNic n : vm.getVirtualNics()) {
                keys.add(n.getUuid() + "|" + n.getName() + "|" + n.getMac() + "|" + n.getNetworkName());
            }
        }
        return keys;
    }

    private static Set<String> reportedNicKeys(ServerDto guestServer) {
        Set<String> keys = new HashSet<>();
        if (guestServer.getInterfaces() != null) {
            for (NetworkInterfaceDto n : guestServer.getInterfaces()) {
                final String mac = n.getMacAddress();
                if (mac != null && !mac.isEmpty()) {
                    // Same identity rule as updateNics: the interface id, else the MAC.
                    final String uuid = n.getId() != null ? n.getId() : mac;
                    keys.add(uuid + "|" + n.getName() + "|" + mac + "|" + networkName(n));
                }
            }
        }
        return keys;
    }

    /**
     * The usable, de-duplicated IPs of the guest report's network interfaces, derived
     * exactly as {@link #updateIpAddresses} persists them. {@code null} when there are none,
     * matching the stored value.
     */
    private static List<String> reportedIpAddresses(ServerDto guestServer) {
        List<String> ipAddresses = new ArrayList<>();
        if (guestServer.getInterfaces() != null) {
            for (NetworkInterfaceDto n : guestServer.getInterfaces()) {
                final String ip = toUsableIpAddress(n.getIpAddress());
                if (ip != null && !ipAddresses.contains(ip)) {
                    ipAddresses.add(ip);
                }
            }
        }
        // null rather than empty, to match what updateIpAddresses stores; ipSet then treats both
        // as empty.
        return ipAddresses.isEmpty() ? null : ipAddresses;
    }

    /**
     * Null-safe IP set for an order-insensitive comparison of the stored list against the
     * reported one.
     */
    private static Set<String> ipSet(List<String> ips) {
        return ips == null ? new HashSet<>() : new HashSet<>(ips);
    }

    /**
     * Adopt a {@code serverId}-less VM of the same owning {@code instanceId} when
     * {@link #findAdoptable} finds one, or create a new record keyed by the guest server's
     * uuid, else its id.
     */
    private VmeVirtualMachine adoptOrCreate(final Long cloudId,
                                            final Long instanceId,
                                            final ServerDto guestServer,
                                            final VmeHost host,
                                            final boolean soleBackingServer,
                                            final DateTime timestamp) {
        VmeVirtualMachine adopted = findAdoptable(cloudId, instanceId, guestServer, soleBackingServer);
        if (adopted != null) {
            // An adopted record keeps its stored uuid; only its host link changes here, and the
            // serverId is written by the caller.
            return adopted.setHost(host);
        }
        // New records are keyed by the guest uuid, else by the id as a string.
        final String uuid = guestServer.getUuid() != null ? guestServer.getUuid() : String.valueOf(guestServer.getId());
        return new VmeVirtualMachine().setHost(host).setUuid(uuid).setAdded(timestamp);
    }

    /**
     * Find an adoptable {@code serverId}-less record of the instance for the guest server:
     * matched by {@code externalId}, else by exact name, else — when the guest is the
     * instance's sole backing server and only one such record exists — that record.
     * @return the claimable record, or {@code null} when the guest must become a new VM
     */
    private VmeVirtualMachine findAdoptable(final Long cloudId,
                                            final Long instanceId,
                                            final ServerDto guestServer,
                                            final boolean soleBackingServer) {
        final List<VmeVirtualMachine> unidentified = dao.findVmsWithoutServerId(cloudId, instanceId);
        if (unidentified.isEmpty()) return null;
        // Priority is externalId, then exact name, then the sole-record fallback. Within each pass
        // the first candidate in DAO order wins.
        if (guestServer.getExternalId() != null) {
            for (VmeVirtualMachine candidate : unidentified) {
                if (guestServer.getExternalId().equals(candidate.getExternalId())) return candidate;
            }
        }
        if (guestServer.getName() != null) {
            for (VmeVirtualMachine candidate : unidentified) {
                if (guestServer.getName().equals(candidate.getName())) return candidate;
            }
        }
        // Adopting without a match is allowed only for a sole backing server with exactly one
        // candidate. Otherwise two guests of one instance could both claim the same record.
        return soleBackingServer && unidentified.size() == 1 ? unidentified.get(0) : null;
    }

    /**
     * Ids of every VM already tracked for the cloud.
     */
    @Transactional(readOnly = true)
    public Set<Long> knownVmIds(final VmeCloud cloud) {
        // Copied into a set, so duplicate ids collapse.
        return new HashSet<>(dao.listVmIdsByCloud(cloud.getId()));
    }

    /**
     * Names of the cloud's tracked records of the given instance that are still
     * {@code serverId}-less.
     */
    @Transactional(readOnly = true)
    public List<String> unmatchedRecordNames(final VmeCloud cloud, final Long instanceId) {
        final List<String> names = new ArrayList<>();
        for (VmeVirtualMachine vm : dao.findVmsWithoutServerId(cloud.getId(), instanceId)) {
            names.add(vm.getName());
        }
        return names;
    }

    /**
     * Whether the cloud holds any record without a guest-server id.
     */
    @Transactional(readOnly = true)
    public boolean hasUnidentifiedVms(final VmeCloud cloud) {
        return dao.countVmsWithoutServerId(cloud.getId()) > 0L;
    }

    /**
     * Map the free-form power state reported by the guest server onto the inventory enum.
     * A missing or unrecognised value yields {@link VmSummaryProvider.POWER_STATE#UNKNOWN}.
     */
    public static VmSummaryProvider.POWER_STATE resolveServerPowerState(final String powerState) {
        if (powerState == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        // Matching ignores case, so "Running" and "RUNNING" both map to ON.
        switch (powerState.toLowerCase()) {
            case "on":
            case "running":
                return VmSummaryProvider.POWER_STATE.ON;
            case "off":
            case "stopped":
                return VmSummaryProvider.POWER_STATE.OFF;
            case "paused":
            case "suspended":
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
            default:
                return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }

    /**
     * Reconcile the VM's disks with the guest server's own data disks (size, device name,
     * storage, validity). Volumes are matched to stored disks by {@link #matchStoredDisks};
     * disks not reported in this pass are removed.
     */
    private void updateDisksFromGuest(final VmeVirtualMachine vm,
                                      final ServerDto guestServer,
                                      final DateTime timestamp) {
        if (vm.getVirtualDisks() == null) {
            vm.setVirtualDisks(new ArrayList<>());
        }
        List<VolumeDto> supportedVolumes = new ArrayList<>();
        if (guestServer.getVolumes() != null) {
            for (VolumeDto v : guestServer.getVolumes()) {
                if (isSupportedGuestVolume(v)) {
                    supportedVolumes.add(v);
                }
            }
        }
        Map<VolumeDto, VmeVirtualDisk> storedDisks = matchStoredDisks(vm.getVirtualDisks(), supportedVolumes);

        // Iterates all volumes, not just the supported ones, so skipped volumes are logged too.
        if (guestServer.getVolumes() != null) {
            for (VolumeDto v : guestServer.getVolumes()) {
                alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.disk.start", describeVolume(v));
                if (!isSupportedGuestVolume(v)) {
                    alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.disk.storage.skip",
                            vm.getName(), vm.getUuid(), describeVolume(v));
                    continue;
                }
                final String uuid = diskUuid(v);
                VmeVirtualDisk d = storedDisks.get(v);
                if (d == null) {
                    d = new VmeVirtualDisk().setInstalledInVm(vm);
                    vm.getVirtualDisks().add(d);
                }
                final Long usedStorageBytes = v.getUsedStorage();
                long allocatedInKb = (usedStorageBytes != null && usedStorageBytes > 0
                        ? usedStorageBytes : (v.getMaxStorage() != null ? v.getMaxStorage() : 0L)) / 1024L;
                d.setName(diskName(v, v.getDeviceDisplayName()))
                 .setUuid(uuid)
                 .setCapacityInKb(v.getMaxStorage() != null ? v.getMaxStorage() / 1024L : 0L)
                 .setAllocatedInKb(allocatedInKb)
                 .setDeviceDisplayName(v.getDeviceDisplayName())
                 .setStorageName(v.getDatastore() != null ? v.getDatastore().getName() : null)
                 .setValid(Boolean.TRUE)
                 .setUpdated(timestamp);
                alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.disk.end", d.getName(),
                        vm.getName(), vm.getUuid(), d.toString());
            }
        }
        // remove orphans: disks not seen in this pass
        for (Iterator<VmeVirtualDisk> iterator = vm.getVirtualDisks().iterator(); iterator.hasNext(); ) {
            VmeVirtualDisk d = iterator.next();
            // Orphan removal relies on every disk kept in this pass having just been stamped with
            // this exact timestamp. A pass that reuses the previous pass's timestamp would keep
            // disks that are no longer reported.
            if (!timestamp.equals(d.getUpdated())) {
                alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.discovery.removing.disk",
                        d.getName(), d.getUuid(), d.isValid());
                iterator.remove();
            }
        }
    }

    private boolean isSupportedGuestVolume(final VolumeDto volume) {
        return VmeVolumes.isDataDisk(volume);
    }

    /**
     * The identity of a volume: its {@code uuid}, else the numeric id.
     */
    static String diskUuid(final VolumeDto volume) {
        // An empty uuid is treated like a missing one.
        final String uuid = volume.getUuid();
        return uuid != null && !uuid.isEmpty() ? uuid : String.valueOf(volume.getId());
    }

    /**
     * The disk name persisted both at creation and on update, derived from the volume name,
     * the device name and the numeric id. Keeping this derivation in one place guarantees a
     * re-discovered disk converges to the same name it originally stored.
     */
    static String diskName(final VolumeDto volume, final String deviceDisplayName) {
        return VmeVolumes.diskLabel(volume.getName(), deviceDisplayName, String.valueOf(volume.getId()));
    }

    /**
     * Match supported VME volumes to the persisted child disks. The normal key is the
     * {@code uuid}; a name match is used only as a fallback when it is the only possible
     * candidate, so two same-named volumes cannot consume each other's stored disks.
     */
    static Map<VolumeDto, VmeVirtualDisk> matchStoredDisks(final List<VmeVirtualDisk> storedDisks,
                                                           final List<VolumeDto> volumes) {
        // Keyed by object identity, so two reported volumes with equal field values still get
        // separate entries and separate disks.
        Map<VolumeDto, VmeVirtualDisk> matches = new IdentityHashMap<>();
        Map<String, VmeVirtualDisk> storedByUuid = new HashMap<>();
        for (VmeVirtualDisk d : storedDisks) {
            if (d.getUuid() != null) {
                // putIfAbsent keeps the first stored disk for a duplicated uuid; the later
                // duplicates stay unmatched and are dropped as orphans unless a name match claims
                // them.
                storedByUuid.putIfAbsent(d.getUuid(), d);
            }
        }
        Set<VmeVirtualDisk> unmatchedDisks = Collections.newSetFromMap(new IdentityHashMap<>());
        unmatchedDisks.addAll(storedDisks);
        List<VolumeDto> unmatchedVolumes = new ArrayList<>();
        for (VolumeDto volume : volumes) {
            // Each stored disk is matched at most once: the uuid map entry is removed on a hit, so
            // a second volume reporting the same uuid falls through to the name fallback or
            // becomes a new disk.
            VmeVirtualDisk d = storedByUuid.remove(diskUuid(volume));
            // fall back to stored rows keyed by the bare numeric id
            if (d == null && volume.getId() != null) {
                d = storedByUuid.remove(String.valueOf(volume.getId()));
            }
            if (d != null) {
                matches.put(volume, d);
                unmatchedDisks.remove(d);
            } else {
                unmatchedVolumes.add(volume);
            }
        }
        Map<String, Integer> volumeNameCounts = new HashMap<>();
        for (VolumeDto volume : unmatchedVolumes) {
            if (volume.getName() != null) {
                volumeNameCounts.merge(volume.getName(), 1, Integer::sum);
            }
        }
        Map<String, List<VmeVirtualDisk>> disksByName = new HashMap<>();
        for (VmeVirtualDisk d : unmatchedDisks) {
            if (d.getName() != null) {
                disksByName.computeIfAbsent(d.getName(), ignored -> new ArrayList<>()).add(d);
            }
        }
        for (VolumeDto volume : unmatchedVolumes) {
            List<VmeVirtualDisk> sameName = volume.getName() != null ? disksByName.get(volume.getName()) : null;
            // A name match is taken only when exactly one unmatched stored disk and exactly one
            // unmatched volume share the name. With volumes "data" and "data" and one stored
            // "data" disk, neither volume matches; both become new disks and the old one is
            // removed.
            if (sameName != null && sameName.size() == 1 && volumeNameCounts.get(volume.getName()) == 1) {
                matches.put(volume, sameName.get(0));
            }
        }
        return matches;
    }

    /**
     * The guest server embedded in the instance, or {@code null}. Path is
     * {@code containerDetails[].server}.
     */
    public static ServerDto embeddedGuestServer(final InstanceDto instance) {
        // Only the first non-null server is returned, even when several entries carry one.
        if (instance.getContainerDetails() == null) return null;
        for (ContainerDetailDto cd : instance.getContainerDetails()) {
            if (cd.getServer() != null) return cd.getServer();
        }
        return null;
    }

    /**
     * Unlike resolveServerPowerState, "on" and "off" are not recognised here and map to UNKNOWN.
     */
    private static VmSummaryProvider.POWER_STATE resolvePowerState(final String status) {
        if (status == null) return VmSummaryProvider.POWER_STATE.UNKNOWN;
        switch (status.toLowerCase()) {
            case "running":
                return VmSummaryProvider.POWER_STATE.ON;
            case "stopped":
                return VmSummaryProvider.POWER_STATE.OFF;
            case "suspended":
            case "paused":
                return VmSummaryProvider.POWER_STATE.SUSPENDED;
            default:
                return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }

    private void updateDisks(final VmeVirtualMachine vm,
                              final InstanceDto instance,
                              final ServerDto guestServer,
                              final DateTime timestamp) {
        if (vm.getVirtualDisks() == null) {
            vm.setVirtualDisks(new ArrayList<>());
        }
        List<VolumeDto> supportedVolumes = new ArrayList<>();
        if (instance.getVolumes() != null) {
            for (VolumeDto v : instance.getVolumes()) {
                if (isSupported(v)) {
                    supportedVolumes.add(v);
                }
            }
        }
        Map<VolumeDto, VmeVirtualDisk> storedDisks = matchStoredDisks(vm.getVirtualDisks(), supportedVolumes);

        // used size, device name and datastore come from the guest server's volume with the
        // same uuid. Without a guest server this stays empty and the allocated size falls
        // back to the max size.
        Map<String, VolumeDto> guestVolumes = collectGuestVolumes(guestServer);

        if (instance.getVolumes() != null) {
            for (VolumeDto v : instance.getVolumes()) {
                alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.disk.start", describeVolume(v));
                if (!isSupported(v)) {
                    alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.disk.storage.skip",
                            vm.getName(), vm.getUuid(), describeVolume(v));
                    continue;
                }
                final String uuid = diskUuid(v);
                VmeVirtualDisk d = storedDisks.get(v);
                if (d == null) {
                    d = new VmeVirtualDisk().setInstalledInVm(vm);
                    vm.getVirtualDisks().add(d);
                }
                // Guest details are joined on the raw volume uuid, so an instance volume without a
                // uuid gets no used size, device name or datastore, and its allocated size falls
                // back to the max size.
                VolumeDto guestVolume = v.getUuid() != null ? guestVolumes.get(v.getUuid()) : null;
                final Long usedStorageBytes = guestVolume != null ? guestVolume.getUsedStorage() : null;
                long allocatedInKb = (usedStorageBytes != null && usedStorageBytes > 0
                        ? usedStorageBytes : (v.getMaxStorage() != null ? v.getMaxStorage() : 0L)) / 1024L;
                final String deviceDisplayName = guestVolume != null ? guestVolume.getDeviceDisplayName() : null;
                d.setName(diskName(v, deviceDisplayName))
                 .setUuid(uuid)
                 .setCapacityInKb(v.getMaxStorage() != null ? v.getMaxStorage() / 1024L : 0L)
                 .setAllocatedInKb(allocatedInKb)
                 .setDeviceDisplayName(deviceDisplayName)
                 .setStorageName(guestVolume != null && guestVolume.getDatastore() != null
                         ? guestVolume.getDatastore().getName() : null)
                 .setValid(Boolean.TRUE)
                 .setUpdated(timestamp);
                alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.disk.end", d.getName(),
                        vm.getName(), vm.getUuid(), d.toString());
            }
        }
        // remove orphans: disks not seen in this pass
        for (Iterator<VmeVirtualDisk> iterator = vm.getVirtualDisks().iterator(); iterator.hasNext(); ) {
            VmeVirtualDisk d = iterator.next();
            if (!timestamp.equals(d.getUpdated())) {
                alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.discovery.removing.disk",
                        d.getName(), d.getUuid(), d.isValid());
                iterator.remove();
            }
        }
    }

    /**
     * How many guest servers back the instance — the size of its {@code servers} list or,
     * absent that, the {@code containerDetails[].server} entries deduped by guest server id.
     * A guest without an id counts as its own server.
     */
    public static int countGuestServers(final InstanceDto instance) {
        // A non-empty servers list takes precedence over containerDetails. From containerDetails,
        // servers with ids 7, 7 and none count as 2.
        if (instance.getServers() != null && !instance.getServers().isEmpty()) {
            return instance.getServers().size();
        }
        if (instance.getContainerDetails() == null) {
            return 0;
        }
        Set<Long> serverIds = new HashSet<>();
        int serversWithoutId = 0;
        for (ContainerDetailDto cd : instance.getContainerDetails()) {
            ServerDto guest = cd.getServer();
            if (guest == null) continue;
            if (guest.getId() != null) {
                serverIds.add(guest.getId());
            } else {
                serversWithoutId++;
            }
        }
        return serverIds.size() + serversWithoutId;
    }

    /**
     * Volumes without a uuid are left out; for a repeated uuid the last volume wins.
     */
    private static Map<String, VolumeDto> collectGuestVolumes(final ServerDto guestServer) {
        Map<String, VolumeDto> guestVolumes = new HashMap<>();
        if (guestServer == null || guestServer.getVolumes() == null) return guestVolumes;
        for (VolumeDto v : guestServer.getVolumes()) {
            if (v.getUuid() != null) {
                guestVolumes.put(v.getUuid(), v);
            }
        }
        return guestVolumes;
    }

    private boolean isSupported(final VolumeDto volume) {
        return VmeVolumes.isDataDisk(volume);
    }

    private static String describeVolume(final VolumeDto v) {
        return "id=" + v.getId()
                + ", name=" + v.getName()
                + ", uuid=" + v.getUuid()
                + ", volumeCategory=" + v.getVolumeCategory()
                + ", storageType=" + v.getStorageType()
                + ", maxStorage=" + v.getMaxStorage()
                + ", controllerId=" + v.getControllerId()
                + ", controllerMountPoint=" + v.getControllerMountPoint()
                + ", datastore=" + (v.getDatastore() != null ? v.getDatastore().getName() : null);
    }

    /**
     * Resolve the guest-OS identifier: the guest server's {@code serverOs} {@code code},
     * falling back to the {@code serverOs} name, then the platform.
     */
    private static String resolveOsType(final ServerDto guestServer) {
        // Empty code and name strings are skipped; the platform may itself be null.
        if (guestServer == null) return null;
        RefDto serverOs = guestServer.getServerOs();
        if (serverOs != null) {
            String code = serverOs.getCode();
            if (code != null && !code.isEmpty()) {
                return code;
            }
            String name = serverOs.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return guestServer.getPlatform();
    }

    private void updateNics(final VmeVirtualMachine vm,
                             final ServerDto guestServer,
                             final DateTime timestamp) {
        if (vm.getVirtualNics() == null) {
            vm.setVirtualNics(new ArrayList<>());
        }
        // For stored NICs sharing a uuid, only the last one is kept in the map; the others are
        // never re-stamped and are removed below.
        Map<String, VmeVirtualNic> existingNics = new HashMap<>(vm.getVirtualNics().size());
        for (VmeVirtualNic n : vm.getVirtualNics()) {
            existingNics.put(n.getUuid(), n);
        }
        // NICs come from the guest server's network interfaces; an interface without a MAC
        // is skipped
        if (guestServer != null && guestServer.getInterfaces() != null) {
            for (NetworkInterfaceDto n : guestServer.getInterfaces()) {
                final String mac = n.getMacAddress();
                if (mac == null || mac.isEmpty()) {
                    continue;
                }
                // dedup by the interface id when present, else the MAC
                final String uuid = n.getId() != null ? n.getId() : mac;
                VmeVirtualNic nic = existingNics.get(uuid);
                if (nic == null) {
                    nic = new VmeVirtualNic().setInstalledInVm(vm);
                    vm.getVirtualNics().add(nic);
                    // Registering the new NIC lets a later interface with the same key in this
                    // report update it instead of adding a duplicate.
                    existingNics.put(uuid, nic);
                }
                nic.setName(n.getName())
                   .setUuid(uuid)
                   .setMac(mac)
                   .setNetworkName(networkName(n))
                   .setUpdated(timestamp);
                alerter.l7info(Options.prefixedBy(vm.getHost()), "vme.services.discovery.nic", vm.getName(),
                        nic.getName(), nic.getMac());
            }
        }
        // remove orphans: NICs not seen in this pass
        vm.getVirtualNics().removeIf(nic -> !timestamp.equals(nic.getUpdated()));
    }

    private static String networkName(final NetworkInterfaceDto n) {
        return n.getNetwork() != null ? n.getNetwork().getName() : null;
    }

    /**
     * Derive the VM's IP addresses from the guest server's network interfaces: the usable
     * addresses, de-duplicated and order-preserving, replace the stored list ({@code null}
     * when there are none).
     */
    private static void updateIpAddresses(final VmeVirtualMachine vm, final ServerDto guestServer) {
        List<String> ipAddresses = new ArrayList<>();
        if (guestServer != null && guestServer.getInterfaces() != null) {
            for (NetworkInterfaceDto n : guestServer.getInterfaces()) {
                final String ip = toUsableIpAddress(n.getIpAddress());
                if (ip != null && !ipAddresses.contains(ip)) {
                    ipAddresses.add(ip);
                }
            }
        }
        // The stored list is replaced wholesale; first-seen order is kept.
        vm.setIpAddresses(ipAddresses.isEmpty() ? null : ipAddresses);
    }

    /**
     * Accept an address only when it resolves to an IPv4 address that is not loopback.
     * @return {@code ipAddress} as given, or {@code null} when it is empty, unresolvable,
     * non-IPv4 or loopback
     */
    private static String toUsableIpAddress(final String ipAddress) {
        if (ipAddress == null || ipAddress.isEmpty()) return null;
        try {
            // A value that is not an IP literal triggers a name lookup, and a host name resolving
            // to a non-loopback IPv4 address is kept as the host name. IPv6 addresses are dropped.
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            return !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ? ipAddress : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public List<VmeVirtualMachine> getByUuid(final String uuid) throws VmeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VmeVirtualMachine.class, null, "uuid", uuid);
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public int countByHost(final VmeHost host) throws VmeDiscoveryServiceException {
        try {
            return gr.getInstanceCount(VmeVirtualMachine.class, Restriction.withAlias("host"), "host", host);
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public List<VmeVirtualMachine> getByHost(final VmeHost host) throws VmeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VmeVirtualMachine.class, Restriction.NAME_ASC_CI, "host", host);
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public List<VmeVirtualMachine> getByHosts(final List<VmeHost> hosts) throws VmeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VmeVirtualMachine.class, Restriction.NAME_ASC_CI, "host", hosts);
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public List<VmeVirtualMachine> getByUuidExceptCurrentVm(final VmeVirtualMachine currentVm)
            throws VmeDiscoveryServiceException {
        try {
            // Only the first entry with the current VM's id is removed.
            List<VmeVirtualMachine> sameUuidVms = getByUuid(currentVm.getUuid());
            for (Iterator<VmeVirtualMachine> iterator = sameUuidVms.iterator(); iterator.hasNext(); ) {
                VmeVirtualMachine vm = iterator.next();
                if (vm.getId().equals(currentVm.getId())) {
                    iterator.remove();
                    break;
                }
            }
            return sameUuidVms;
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public void setVmCondition(VmeVirtualMachine vm, final Hierarchical.CONDITION condition,
                               final DateTime currentDatetime) throws VmeDiscoveryServiceException {
        try {
            // The reattached instance is the one modified and saved.
            vm = gr.reattach(vm);
            vm.setCondition(condition);
            // A null timestamp falls back to the current time.
            vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
            gr.save(vm);
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    public Set<String> collectParents(VmeVirtualMachine virtualMachine) throws VmeDiscoveryServiceException {
        try {
            Set<String> parents = new HashSet<>();
            virtualMachine = gr.reattach(virtualMachine);
            // The walk starts at the host, so the VM itself is not in the set; each ancestor must
            // be Identifiable or the cast fails.
            collectParentsTo(virtualMachine.getHost(), parents);
            return parents;
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    private void collectParentsTo(Hierarchical item, final Set<String> parents) {
        if (item == null) return;
        // The loop ends at the first item without a parent.
        do {
            parents.add(InventoryTypeService.toVid((Identifiable) item));
            item = item.getParent();
        } while (item != null);
    }

}
