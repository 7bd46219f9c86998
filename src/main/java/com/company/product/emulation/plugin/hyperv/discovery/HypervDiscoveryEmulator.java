package com.company.product.emulation.plugin.hyperv.discovery;

import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HypervDiscoveryEmulator {

    /**
     * The uuid of the VM or recovery point that the emulated plugin replicated into each replica and the disk mapping of the
     * replication, by the replica's id, until the replica is accounted.
     */
    private static final Map<String, Map.Entry<String, Map<String, String>>> REPLICATIONS = new ConcurrentHashMap<>();

    /**
     * The ids of the VMs that the emulated plugin recovered and left powered off, until they are accounted.
     */
    private static final Set<String> RECOVERED_POWERED_OFF = ConcurrentHashMap.newKeySet();

    /**
     * The uuid of the recovery point that the emulated plugin recovered into each VM and the disk mapping of the recovery, by the
     * VM's id, until the VM is accounted.
     */
    private static final Map<String, Map.Entry<String, Map<String, String>>> RECOVERIES = new ConcurrentHashMap<>();

    /**
     * The disks of each emulated VM, by its uuid, as the last refresh found them: the emulated plugin backs these up.
     */
    private static final Map<String, List<PboDisk>> DISKS = new ConcurrentHashMap<>();

    @Autowired
    private HypervDiscoveryItemService hypervDiscoveryItemService;

    @Autowired
    private GenericResolver gr;

    /**
     * Emulates refresh of Hyper-V discovery item that results in finding or creating one emulation host
     * and two emulation virtual machines (VMs with ids 100 and 101) on this host.
     * @param hypervDiscoveryItem
     * @return
     * @throws RuntimeException wrapping any HypervDiscoveryServiceException
     */
    public HypervDiscoveryItem emulateRefresh(HypervDiscoveryItem hypervDiscoveryItem)
    {
        HypervDiscoveryItem item = null;
        try
        {
            // The status is set on the caller's instance, and the rest works on the reattached
            // item.
            hypervDiscoveryItemService.setStatus(hypervDiscoveryItem, StateInfo.STATUS.UPDATING);
            item = gr.reattach(hypervDiscoveryItem);

            // The host must come first because the path name, the VM UUIDs and the file paths all
            // embed its id.
            HypervHost emuHost = findOrCreateHost(item);
            findOrCreatePath(emuHost);
            // Fixed ids 100 and 101 give the same two VMs on every refresh. An exception leaves
            // the item in UPDATING and is rethrown unchecked.
            findOrCreateVm(emuHost, 100);
            findOrCreateVm(emuHost, 101);

            return hypervDiscoveryItemService.setState(item, Stateful.STATE.OK, false);
        }
        catch (HypervDiscoveryServiceException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The emulated plugin replicated the VM or recovery point of the source uuid into the replica of the id, each disk to the path
     * that the mapping gives for its identifier.
     */
    public static void replicated(String replicaId, String sourceUuid, Map<String, String> vdiskMapping) {
        REPLICATIONS.put(replicaId, Map.entry(sourceUuid, vdiskMapping));
    }

    /**
     * The emulated plugin recovered the recovery point of the uuid into the VM of the id, powered on or not as its job asked, each
     * disk to the path that the mapping gives for its identifier.
     */
    public static void recovered(String vmId, Boolean poweredOn, String savepointUuid, Map<String, String> vdiskMapping) {
        String id = emulatedComputerSystem(vmId).getInstanceId().toString();
        if (!Boolean.TRUE.equals(poweredOn))
        {
            RECOVERED_POWERED_OFF.add(id);
        }
        RECOVERIES.put(id, Map.entry(savepointUuid, vdiskMapping));
    }

    /**
     * The disks of the emulated VM of the uuid, as the last refresh found them; none for a VM that no refresh found.
     */
    public static List<PboDisk> disksOf(String vmUuid) {
        return DISKS.getOrDefault(vmUuid, List.of());
    }

    /**
     * Emulates creation of VM with given UUID, results in record either found in or created in database.
     * If no host is given, the emulation host of the discovery item is found or created and used.
     *
     */
    public VirtualMachine accountEmulated(String uuid, HypervDiscoveryItem discoveryItem, HypervHost host)
    {
        VirtualMachine vm = null;

        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Without a host, the discovery item's emulation host is found or created and used.
        HypervHost hostToUse = host != null ? gr.reattach(host) : findOrCreateHost(gr.reattach(discoveryItem));
        Map.Entry<String, Map<String, String>> replication = REPLICATIONS.remove(uuid);
        Map.Entry<String, Map<String, String>> recovery = RECOVERIES.remove(uuid);
        boolean poweredOff = RECOVERED_POWERED_OFF.remove(uuid) || replication != null;
        vm = gr.getSingleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        // An existing VM keeps its host and name. Only the update time and hardware version are
        // refreshed, so a passed host is not applied to it.
        if (vm != null)
        {
            vm = gr.save(vm.setUpdated(now).setHwVersion(EMULATED_HW_VERSION));
        }
        else
        {
            // New VMs get 40 GiB (42949672960 bytes) and a config path under the host's emulated
            // volume, e.g. C:\ClusterStorage\Volume1-emu-5\<uuid>\config.xml.
            vm = new VirtualMachine()
                    .setHost(hostToUse)
                    .setName("emu-hv-recovered-" + uuid)
                    .setSupported(true)
                    .setUuid(uuid)
                    .setVmId(uuid)
                    .setBiosGuid(uuid)
                    .setBiosSerialNumber("EMU-BSN-" + uuid)
                    .setChassisAssetTag("EMU-CAT-" + uuid)
                    .setChassisSerialNumber("EMU-CSN-" + uuid)
                    .setPowerState(poweredOff ? VmSummaryProvider.POWER_STATE.OFF : VmSummaryProvider.POWER_STATE.ON)
                    .setSize(40L * 1024 * 1024 * 1024)
                    .setCoreCount(2)
                    .setMemorySize(4096L)
                    .setHwVersion(EMULATED_HW_VERSION)
                    .setConfigLocation("C:\\ClusterStorage\\Volume1-emu-" + hostToUse.getId() + "\\" + uuid + "\\config.xml")
                    .setFlags(0L)
                    .setClustered(false)
                    .setIsReplica(false)
                    .setVmGeneration("Microsoft:Hyper-V:SubType:2")
                    .setAdded(now)
                    .setUpdated(now);
            vm.setCondition(Hierarchical.CONDITION.NORMAL);

            //Start with an empty savepoint list
            vm.setSavepoints(new ArrayList<>());
            // A replica is left powered off with the disks of its source VM or recovery point that the replication mapped, a
            // recovered VM gets those of its recovery point that the recovery mapped.
            if (replication != null || recovery != null)
            {
                replicateDisks(vm, replication != null ? replication : recovery, now);
            }

            vm = gr.save(vm);
        }

        return vm;
    }

    /**
     * Gives the replica (or recovered VM) a copy of each disk of the replicated VM or recovery point that the replication (or
     * recovery) mapped, in the path that it is mapped to.
     */
    private void replicateDisks(VirtualMachine replica, Map.Entry<String, Map<String, String>> replication, DateTime now)
    {
        VirtualMachine source = gr.getSingleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "uuid", replication.getKey());
        List<? extends VmVirtualDisk> disks = source != null ? gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", source)
                : gr.getMultipleByAttribute(Disk.class, null, "savepoint", gr.getSingleByAttribute(Savepoint.class, null, "uuid", replication.getKey()));
        replica.setVirtualDisks(new ArrayList<>());
        for (VmVirtualDisk disk : disks)
        {
            // Each disk is looked up by its disk identifier, the identifier that the plugin knows it by.
            String path = replication.getValue().get(disk.getDiskIdentifier());
            if (path != null)
            {
                // A disk of a recovery point is virtual and has no file: its copy takes the disk's name.
                VirtualDisk copy = new VirtualDisk()
                        .setName(disk.getName())
                        .setUuid(replica.getUuid() + "-" + disk.getUuid())
                        .setCapacityInKb(disk.getCapacityInKb())
                        .setAllocatedInKb(disk.getAllocatedInKb())
                        .setFileName(path + "\\" + (disk instanceof VirtualDisk vd ? FilenameUtils.getName(vd.getFileName()) : disk.getName()))
                        .setType(disk instanceof VirtualDisk vd ? vd.getType() : VirtualDisk.TYPE.VIRTUAL)
                        .setValid(disk.isValid())
                        .setUpdated(now);
                copy.setInstalledInVm(replica);
                replica.getVirtualDisks().add(copy);
            }
        }
    }

    /**
     * Constructs emulated Msvm_ComputerSystem with {@code ElementName}/{@code Name} taken from {@code uuid}, either as plain UUID or as instance ID representation.
     * @param uuid
     * @return
     */
    public static Msvm_ComputerSystem emulatedComputerSystem(String uuid)
    {
        // Values starting with "Microsoft:" are parsed as instance IDs and only their name part is
        // used, while anything else is used as is. uuid must not be null.
        String name = uuid.startsWith("Microsoft:") ? InstanceId.fromInstanceId(uuid).getName() : uuid;
        return new Msvm_ComputerSystem().setName(name).setElementName(name);
    }

    /**
     * Emulates HyperV savepoints for given {@link VirtualMachine}: one full {@link Savepoint} per given UUID,
     * containing disks derived from the VM's virtual disks.
     *
     * @param vm VM to build the savepoints from
     * @param savepointUuids
     * @param addDate {@link org.joda.time.DateTime} to use for {@code created} of emulated savepoints or null if now
     * @return savepoints by UUID
     */
    public static Map<String, Savepoint> emulateSavepoints(GenericResolver gr, VirtualMachine vm, String[] savepointUuids, DateTime addDate) throws Exception
    {
        // The map is presized for one entry per UUID. A repeated UUID replaces the earlier
        // savepoint, and an empty array yields an empty map.
        Map<String, Savepoint> savepoints = new HashMap<>(savepointUuids.length);

        // This is computed once, so all savepoints from one call share the same created time.
        final DateTime added = addDate != null ? addDate : DatetimeUtils.getCurrentDatetime();

        // The VM is reattached and its disks are read inside the read callback, and the map is
        // filled from within it.
        gr.read(() -> {
            VirtualMachine currentVm = gr.reattach(vm);

            for (String uuid : savepointUuids)
                {
                    Savepoint s = new Savepoint()
                            .setUuid(uuid)
                            .setType(Savepoint.TYPE.FULL)
                            .setName(currentVm.getName())
                            .setHwVersion(currentVm.getHwVersion())
                            .setHwUuid(currentVm.getBiosSerialNumber())
                            .setCoreCount(currentVm.getCoreCount())
                            .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                            .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                            .setChecked(null)
                            .setMemorySize(currentVm.getMemorySize())
                            .setCreated(added)
                            .setVirtualDisks(new ArrayList<>(5))
                            .setVirtualNics(new ArrayList<>(5))
                            .setMetadata(null);

                    // A VM without disks yields savepoints with an empty disk list.
                    if (currentVm.getVirtualDisks() != null)
                    {
                        for (VirtualDisk vd : currentVm.getVirtualDisks())
                        {
                            Disk d = toSavepointDisk(vd);
                            if (d != null)
                            {
                                //Link the disk back to its savepoint
                                d.setSavepoint(s);
                                s.getVirtualDisks().add(d);
                            }
                        }
                    }
                    savepoints.put(uuid, s);
                }
        });

        return savepoints;
    }

    /**
     * This maps one VM disk to a savepoint disk, or returns null when the disk has no name.
     */
    private static Disk toSavepointDisk(VirtualDisk vd)
    {
        if (vd.getName() == null)
        {
            //Disks without a name are skipped
            return null;
        }

        Long limit = vd.getCapacityInKb();
        // The disk UUID is preferred as identifier, falling back to the name, and a missing
        // capacity becomes 0. The storage path is the file's directory with its trailing
        // separator, e.g. C:\ClusterStorage\Volume1-emu-5\.
        return new Disk().setIdentifier(vd.getUuid() != null ? vd.getUuid() : vd.getName())
                .setName(vd.getName())
                .setStorageVid(null)
                .setStoragePath(FilenameUtils.getFullPath(vd.getFileName()))
                .setCapacityInKb(limit != null ? limit : 0);
    }

    /**
     * Ensures or creates one designated "emulation host" object in the database and returns it.
     *
     * @param discoveryItem
     * @return
     */
    private HypervHost findOrCreateHost(HypervDiscoveryItem discoveryItem)
    {
        // The id is zero-padded to 32 digits: discovery item 42 gives "emu-hyperv-host-" followed
        // by 30 zeros and "42". The same id finds the same host on every refresh.
        String uuid = "emu-hyperv-host-" + String.format("%032d", discoveryItem.getId());

        HypervHost host = null;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        host = gr.getSingleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        // A found host is reset to NORMAL and timestamped, and its other fields are left as
        // stored.
        if (host != null)
        {
            host.setUpdated(now);
            host.setCondition(Hierarchical.CONDITION.NORMAL);
            host = gr.save(host);
        }
        else
        {
            host = new HypervHost()
                    .setDiscoveryItem(discoveryItem)
                    .setName("emu-hyperv-node-" + discoveryItem.getId())
                    .setUuid(uuid)
                    .setBiosGuid(uuid)
                    .setServiceTag("EMU" + discoveryItem.getId())
                    .setHostname(discoveryItem.getHost())
                    .setCoreCount(16)
                    .setSocketCount(2)
                    .setMemorySize(64 * 1024L)
                    .setVersion("10.0.20348.169")
                    .setFlags(0L)
                    .setAdded(now)
                    .setUpdated(now);
            host.setCondition(Hierarchical.CONDITION.NORMAL);

            host = gr.save(host);
        }
        return host;
    }

    /**
     * Ensures or creates one designated "emulation path" that corresponds to the shared volume of this host.
     *
     * @param host
     * @return
     */
    private Path findOrCreatePath(HypervHost host)
    {
        String name = "C:\\ClusterStorage\\Volume1-emu-" + host.getId();
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // The path is looked up by name. The name embeds the host id and matches the volume prefix
        // used in VM config locations and disk file names.
        Path path = gr.getSingleByAttribute(Path.class, Restriction.NAME_ASC_CI, "name", name);
        if (path != null)
        {
            path = gr.save(path.setUpdated(now));
        }
        else
        {
            path = new Path()
                    .setName(name)
                    .setCapacity(1024L * 1024 * 1024 * 1024)
                    .setFreeSpace(768L * 1024 * 1024 * 1024)
                    .setHost(host)
                    .setAdded(now)
                    .setUpdated(now);
            path.setCondition(Hierarchical.CONDITION.NORMAL);

            path = gr.save(path);
        }
        return path;
    }

    /**
     * Ensures or creates one designated "emulation VM" with VM ID derived from the given {@code host} and numeric {@code vmId}. Returns the VM.
     * @param host
     * @param vmId
     * @return
     */
    private VirtualMachine findOrCreateVm(HypervHost host, int vmId)
    {
        // This is a name-based (version 3) UUID, upper-cased. The same host id and vmId always
        // give the same UUID, which lets the lookup below find VMs from earlier refreshes.
        String uuid = UUID.nameUUIDFromBytes(("emu-hyperv-vm-" + host.getId() + "-" + vmId).getBytes()).toString().toUpperCase();

        VirtualMachine vm = null;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        vm = gr.getSingleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (vm != null)
        {
            // Existing VMs do not get disks again; only time, hardware version and condition are
            // refreshed.
            vm.setUpdated(now);
            vm.setHwVersion(EMULATED_HW_VERSION);
            vm.setCondition(Hierarchical.CONDITION.NORMAL);
            vm = gr.save(vm);
        }
        else
        {
            // Example: host 5 and vmId 100 give "5-100", which is used in the name, BIOS and
            // chassis fields.
            String id = host.getId() + "-" + vmId;

            // The size is 80 GiB, the same as the disk that ensureVmDisks adds.
            vm = new VirtualMachine()
                    .setHost(host)
                    .setName("emu-hv-vm-" + id)
                    .setSupported(true)
                    .setUuid(uuid)
                    .setVmId(uuid)
                    .setBiosGuid(uuid)
                    .setBiosSerialNumber("EMU-BSN-" + id)
                    .setChassisAssetTag("EMU-CAT-" + id)
                    .setChassisSerialNumber("EMU-CSN-" + id)
                    .setPowerState(VmSummaryProvider.POWER_STATE.ON)
                    .setSize(80L * 1024 * 1024 * 1024)
                    .setCoreCount(2)
                    .setMemorySize(4096L)
                    .setHwVersion(EMULATED_HW_VERSION)
                    .setConfigLocation("C:\\ClusterStorage\\Volume1-emu-" + host.getId() + "\\" + "emu-hv-vm-" + id + "\\config.xml")
                    .setFlags(0L)
                    .setClustered(false)
                    .setIsReplica(false)
                    .setVmGeneration("Microsoft:Hyper-V:SubType:2")
                    .setAdded(now)
                    .setUpdated(now);
            vm.setCondition(Hierarchical.CONDITION.NORMAL);

            //Ensure one VirtualDisk is present
            ensureVmDisks(vm, host);
            // The second VM has a second disk.
            if (vmId == 101)
            {
                addSecondDisk(vm, host);
            }

            // The VM is saved after the disk is attached, so the first save already carries it.
            vm = gr.save(vm);
        }
        DISKS.put(uuid, gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vm).stream().map(vd -> new PboDisk()
                .setIdentifier(vd.getDiskIdentifier()).setName(vd.getName()).setCapacityKb(vd.getCapacityInKb())).toList());
        return vm;
    }

    /**
     * Ensures the VM has at least one {@link VirtualDisk}.
     * @param vm VM to (possibly) populate
     * @param host Emulated host
     */
    private void ensureVmDisks(VirtualMachine vm, HypervHost host)
    {
        // This returns early when any disk exists, so at most one emulated disk is ever added.
        if (vm.getVirtualDisks() != null && !vm.getVirtualDisks().isEmpty())
        {
            return;
        }
        if (vm.getVirtualDisks() == null)
        {
            vm.setVirtualDisks(new ArrayList<>());
        }

        //vdisk capacity: 80 GiB in KBytes
        long capacityInKb = 83886080L;
        String fileName = "C:\\ClusterStorage\\Volume1-emu-" + host.getId() + "\\" + vm.getName() + ".vhdx";

        // The disk is fully allocated, with allocated equal to capacity. Its name
        // "<vm>-disk0.vhdx" differs from its file name "<vm>.vhdx".
        VirtualDisk vd = new VirtualDisk()
                .setName(vm.getName() + "-disk0.vhdx")
                .setUuid(vm.getUuid() + "-disk0")
                .setCapacityInKb(capacityInKb)
                .setAllocatedInKb(capacityInKb)
                .setFileName(fileName)
                .setType(VirtualDisk.TYPE.VIRTUAL)
                .setValid(true)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // This is the back-link from the disk to its VM, set in addition to adding the disk to the
        // VM's list.
        vd.setInstalledInVm(vm);

        vm.getVirtualDisks().add(vd);
    }

    /**
     * Adds a second {@link VirtualDisk} to the VM, of its own uuid, name and file.
     * @param vm VM to populate
     * @param host Emulated host
     */
    private void addSecondDisk(VirtualMachine vm, HypervHost host)
    {
        //vdisk capacity: 80 GiB in KBytes
        long capacityInKb = 83886080L;
        VirtualDisk vd = new VirtualDisk()
                .setName(vm.getName() + "-disk1.vhdx")
                .setUuid(vm.getUuid() + "-disk1")
                .setCapacityInKb(capacityInKb)
                .setAllocatedInKb(capacityInKb)
                .setFileName("C:\\ClusterStorage\\Volume1-emu-" + host.getId() + "\\" + vm.getName() + "-disk1.vhdx")
                .setType(VirtualDisk.TYPE.VIRTUAL)
                .setValid(true)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        vd.setInstalledInVm(vm);

        vm.getVirtualDisks().add(vd);
    }

    /**
     * This is set on new VMs and written again onto existing ones on every refresh or
     * accountEmulated call.
     */
    private static final long EMULATED_HW_VERSION = 90;
}
