/*
 * Builds an in-memory emulated vSphere inventory for one discovery item: a service content with
 * fixed manager objects, a root folder, and one datacenter tree per datacenter stored for that
 * item. If no datacenter is stored, it invents one datacenter with one host, datastore, network
 * and at least two VMs. Each datacenter's data is gathered into a DcData holder first, then turned
 * into EmuObject entries under a fixed order: folders, datastores, networks, then compute
 * resources with their host and VMs. Objects point at each other through ManagedObjectReference
 * values whose type and value must match the keys they were added under.
 */
package com.company.product.emulation.plugin.vmware.vsphere;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.ServiceContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmulatedVsphereInventoryBuilder {

    private static final String STANDALONE_VERSION = "5.5.0";
    private static final String STANDALONE_API_VERSION = "5.5";
    /**
     * Looks up the maximum hardware version for the standalone version string and uses 10 when the
     * map has no entry; seeded VMs get this value, and loaded VMs are capped to it.
     */
    public static final long EMULATED_HW_VERSION = Objects.requireNonNullElse(VmwareConstants.MAX_HW_VERSION.get(STANDALONE_VERSION), 10L);

    /**
     * System property read with Integer.getInteger; values below DEFAULT_SEED_VM_COUNT are raised
     * to it, so at least two VMs are always seeded.
     */
    private static final String SEED_VM_COUNT_PROPERTY = "emu.vsphere.seed.vm.count";
    private static final int DEFAULT_SEED_VM_COUNT = 2;
    private static final int SEED_IP_DISCOVERY_ITEMS = 0x100;
    private static final int SEED_IP_PER_DISCOVERY_ITEM = 0xFE00;

    /**
     * Resolver for all persisted reads; build is read-only transactional, so these lookups and the
     * lazy initializations in buildVirtualMachine run inside that transaction when reached through
     * build.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Public entry point; each call returns a new inventory, and the service content and root
     * folder are built before any datacenter so that buildDatacenter can read the root folder
     * reference.
     */
    @Transactional(readOnly = true)
    public EmuInventory build(VmwareDiscoveryItem di) {
        EmuInventory inventory = new EmuInventory(di.getHost());

        // The folder value includes the discovery item id, so root folders of different items have
        // different references.
        EmuObject rootFolder = inventory.add(new EmuObject("Folder", "group-d1-emu-" + di.getId()));
        rootFolder.set("name", "Datacenters");
        inventory.setRootFolder(rootFolder.getMor());

        // Manager objects such as the property collector and performance manager go into the same
        // inventory as the entity tree.
        buildServiceContent(inventory, rootFolder.getMor(), di);

        // Datacenters come back sorted case-insensitively by name, which fixes the order of the
        // root folder's childEntity array.
        List<Datacenter> datacenters = gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        List<DcData> dcDataList = new ArrayList<>();
        // The seed path runs only when the item has no datacenter at all; a stored datacenter with
        // no hosts stays empty and is not seeded.
        if (datacenters.isEmpty()) {
            dcDataList.add(seedDcData(di));
        } else {
            for (Datacenter dc : datacenters) {
                dcDataList.add(loadDcData(dc));
            }
        }

        List<ManagedObjectReference> dcRefs = new ArrayList<>();
        for (DcData dcData : dcDataList) {
            dcRefs.add(buildDatacenter(inventory, dcData));
        }
        // Replaced in one step after all datacenters are built, so the root folder lists them in
        // the order of dcDataList.
        rootFolder.set("childEntity", dcRefs.toArray(new ManagedObjectReference[0]));

        return inventory;
    }

    /**
     * Issues one query each for datastores, networks and hosts of the datacenter, then one VM
     * query per host, all sorted by name.
     */
    private DcData loadDcData(Datacenter dc) {
        DcData data = new DcData();
        data.dc = dc;
        data.datastores = gr.getMultipleByAttribute(Datastore.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        data.networks = gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        data.hosts = gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "datacenter", dc);

        // Keyed by host morId; if two hosts shared a morId, the later host's VM list would replace
        // the earlier one.
        for (EsxHost host : data.hosts) {
            data.vmsByHostMorId.put(host.getMorId(),
                    gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host));
        }
        return data;
    }

    // Builds a synthetic datacenter with one host, datastore and network when nothing was discovered
    private DcData seedDcData(VmwareDiscoveryItem di) {
        // None of the seeded objects is saved through the resolver; they exist only in the
        // returned DcData, and every name and id is derived from the item id so repeated builds
        // give the same inventory.
        long id = di.getId();
        DcData data = new DcData();

        // The datacenter morId is fixed, but buildDatacenter keys the Datacenter object by its
        // uuid, so only the uuid needs to differ per item.
        data.dc = new Datacenter()
                .setName("emu-vsphere-dc-" + id)
                .setMorId("ha-datacenter")
                .setUuid("emu-vsphere-dc-" + id);
        data.dc.setDiscoveryItem(di);

        Datastore ds = new Datastore()
                .setName("emu-datastore-01")
                .setMorId("datastore-emu-seed-" + id + "-01")
                .setUuid("emu-vsphere-ds-seed-" + id + "-01")
                .setUrl("/vmfs/volumes/emu-vsphere-ds-seed-" + id + "-01")
                .setType("VMFS")
                .setCapacity(15_864_535_449_600L)
                .setFreeSpace(1_174_387_294_208L)
                .setDatacenter(data.dc);

        Network net = new Network()
                .setName("emu-vm-network")
                .setMorId("network-emu-seed-" + id)
                .setUuid("emu-vsphere-net-seed-" + id)
                .setDatacenter(data.dc);

        EsxHost host = new EsxHost()
                .setName("emu-esxi-" + di.getHost())
                .setMorId("host-emu-seed-" + id)
                .setUuid(String.format("00000000-0000-0000-0000-emu%012d", id))
                .setHostname(di.getHost())
                .setIpaddresses(di.getHost())
                .setSocketCount(2)
                .setCoreCount(16)
                .setThreadCount((short) 32)
                .setMemorySize(262039L)
                .setPowerState(EsxHost.PowerState.ON)
                .setDatacenter(data.dc);

        List<Datastore> hostDatastores = new ArrayList<>();
        hostDatastores.add(ds);
        host.setDatastores(hostDatastores);

        // With the property unset or set to 1 the count is 2; set to 5, five VMs are seeded.
        int seedVmCount = Math.max(DEFAULT_SEED_VM_COUNT,
                Integer.getInteger(SEED_VM_COUNT_PROPERTY, DEFAULT_SEED_VM_COUNT));
        List<VirtualMachine> vms = new ArrayList<>();
        for (int index = 0; index < seedVmCount; index++) {
            // VM index values start at 100 and the guest id alternates on the loop counter:
            // counter 0 (index 100) gets the Linux guest id, counter 1 (index 101) the Windows
            // one.
            vms.add(seedVm(id, host, ds, 100 + index, index % 2 == 0 ? "rhel7_64Guest" : "windows9_64Guest"));
        }

        // Each list holds one element, and the single host's VMs are stored under its morId so
        // buildDatacenter finds them with getOrDefault.
        data.datastores = List.of(ds);
        data.networks = List.of(net);
        data.hosts = List.of(host);
        data.vmsByHostMorId.put(host.getMorId(), vms);
        return data;
    }

    /**
     * Builds one powered-on VM with a fixed 80 GiB size and one flat disk on the given datastore;
     * VM index 101 also gets a second disk.
     */
    private VirtualMachine seedVm(long diId, EsxHost host, Datastore ds, int index, String guestId) {
        // A name-based (type 3) UUID from a fixed string, so the same item id and index always
        // give the same uuid, used both as uuid and instance uuid.
        String uuid = UUID.nameUUIDFromBytes(("emu-vsphere-vm-seed-" + diId + "-" + index).getBytes()).toString();
        VirtualMachine vm = new VirtualMachine()
                .setName("emu-vm-seed-" + diId + "-" + index)
                .setMorId("vm-emu-seed-" + diId + "-" + index)
                .setUuid(uuid)
                .setInstanceUuid(uuid)
                .setSupported(true)
                .setCbtEnabled(true)
                .setCoreCount(2)
                .setMemorySize(8192L)
                .setHwVersion(EMULATED_HW_VERSION)
                .setSize(80L * 1024 * 1024 * 1024)
                .setHost(host)
                .setConfigLocation(ds)
                .setGuestId(guestId)
                .setIpAddresses(new ArrayList<>(seedIp(diId, index)));
        vm.setPowerState(VmSummaryProvider.POWER_STATE.ON);

        // 80 GiB in bytes divided by 1024 gives 83,886,080 KB; the max keeps the capacity at least
        // 1 KB.
        long capacityInKb = Math.max(vm.getSize() / 1024, 1L);
        VirtualDisk disk = new VirtualDisk()
                .setName("Hard disk 1")
                .setIdentifier(2000)
                .setCapacityInKb(capacityInKb)
                .setAllocatedInKb(capacityInKb)
                .setFileName("[" + ds.getName() + "] " + vm.getName() + "/" + vm.getName() + ".vmdk")
                .setType(VirtualDisk.TYPE.FLAT)
                .setSupportedState(VirtualDisk.SUPPORTED_STATE.SUPPORTED)
                .setValid(true)
                .setDatastore(ds)
                .setScsiId("0:0:0:0")
                .setControllerName("SCSI controller 0")
                .setInstalledInVm(vm);
        // Adds to the VM's own disk list, which buildVirtualMachine later reads to create the disk
        // specs.
        vm.getVirtualDisks().add(disk);
        // The second seeded VM has a second disk, of its own key, label and file.
        if (index == 101) {
            vm.getVirtualDisks().add(new VirtualDisk()
                    .setName("Hard disk 2")
                    .setIdentifier(2001)
                    .setCapacityInKb(capacityInKb)
                    .setAllocatedInKb(capacityInKb)
                    .setFileName("[" + ds.getName() + "] " + vm.getName() + "/" + vm.getName() + "_1.vmdk")
                    .setType(VirtualDisk.TYPE.FLAT)
                    .setSupportedState(VirtualDisk.SUPPORTED_STATE.SUPPORTED)
                    .setValid(true)
                    .setDatastore(ds)
                    .setScsiId("0:0:1:0")
                    .setControllerName("SCSI controller 0")
                    .setInstalledInVm(vm));
        }
        return vm;
    }

    // Derives a stable 10.x.x.x address from the discovery item id and VM index
    private static List<String> seedIp(long diId, int index) {
        // For item id 3 and index 101: floorMod(3, 256) * 65024 = 195072, plus 101 gives slot
        // 195173; floorMod keeps negative ids or indexes in range.
        long slot = Math.floorMod(diId, SEED_IP_DISCOVERY_ITEMS) * (long) SEED_IP_PER_DISCOVERY_ITEM
                + Math.floorMod(index, SEED_IP_PER_DISCOVERY_ITEM);
        int lastOctet = (int) (slot % 254) + 1;
        long rest = slot / 254;
        return List.of("10." + rest / 256 + "." + rest % 256 + "." + lastOctet);
    }

    /**
     * Sets the inventory's about info and service content; each manager is registered as its own
     * EmuObject so later lookups can resolve the references in ServiceContent.
     */
    private void buildServiceContent(EmuInventory inv, ManagedObjectReference rootFolder, VmwareDiscoveryItem di) {
        AboutInfo about = new AboutInfo();
        about.setFullName("VMware ESXi " + STANDALONE_VERSION + " build-emulated");
        about.setName("VMware ESXi");
        about.setVendor("VMware, Inc.");
        about.setVersion(STANDALONE_VERSION);
        about.setApiVersion(STANDALONE_API_VERSION);
        about.setApiType("HostAgent");
        about.setOsType("vmnix-x86");
        about.setProductLineId("embeddedEsx");
        about.setLicenseProductName("VMware ESX Server");
        inv.setAbout(about);

        // The license manager carries one license entry with used and total set to 1.
        ManagedObjectReference licenseManager = manager(inv, "LicenseManager", "ha-license-manager");
        inv.resolve(licenseManager).set("licenses", new LicenseManagerLicenseInfo[]{enterpriseLicense()});

        // The guest operations manager's fileManager and processManager properties point at two
        // separately registered objects, so those two must be added before they are set.
        ManagedObjectReference guestOps = manager(inv, "GuestOperationsManager", "guestOperationsManager");
        ManagedObjectReference fileManager = manager(inv, "GuestFileManager", "guestFileManager");
        ManagedObjectReference processManager = manager(inv, "GuestProcessManager", "guestProcessManager");
        inv.resolve(guestOps).set("fileManager", fileManager);
        inv.resolve(guestOps).set("processManager", processManager);

        ServiceContent content = new ServiceContent();
        content.setAbout(about);
        content.setRootFolder(rootFolder);
        // Manager values are fixed strings, so every inventory built here uses the same references
        // for these managers.
        content.setPropertyCollector(manager(inv, "PropertyCollector", "ha-property-collector"));
        content.setSessionManager(manager(inv, "SessionManager", "ha-sessionmgr"));
        content.setLicenseManager(licenseManager);
        content.setFileManager(manager(inv, "FileManager", "ha-nfc-file-manager"));
        content.setOvfManager(manager(inv, "OvfManager", "ha-ovf-manager"));
        content.setViewManager(manager(inv, "ViewManager", "ViewManager"));
        content.setSearchIndex(manager(inv, "SearchIndex", "ha-searchindex"));
        content.setGuestOperationsManager(guestOps);
        // The performance manager's perfCounter property takes its counter list from
        // EmuPerformance.
        ManagedObjectReference perfManager = manager(inv, "PerformanceManager", "ha-perfmgr");
        inv.resolve(perfManager).set("perfCounter", EmuPerformance.counters());
        content.setPerfManager(perfManager);

        inv.setServiceContent(content);
    }

    /**
     * Registers a new object with the given type and value and returns its reference.
     */
    private ManagedObjectReference manager(EmuInventory inv, String type, String value) {
        return inv.add(new EmuObject(type, value)).getMor();
    }

    /**
     * Builds the single license entry reported by the license manager.
     */
    private LicenseManagerLicenseInfo enterpriseLicense() {
        LicenseManagerLicenseInfo license = new LicenseManagerLicenseInfo();
        license.setEditionKey("vsphere.enterprise");
        license.setName("VMware vSphere Enterprise");
        license.setUsed(1);
        license.setTotal(1);
        return license;
    }

    /**
     * Registers the Datacenter object and its four child folders, then builds datastores, networks
     * and one compute resource per host in that order; VMs are built last, so their disks can
     * resolve the datastores already added.
     */
    private ManagedObjectReference buildDatacenter(EmuInventory inv, DcData data) {
        Datacenter dc = data.dc;
        String dcValue = dc.getUuid();
        // Keyed by the datacenter uuid, not its morId; the folder values below are derived from
        // that same uuid.
        EmuObject dcObject = inv.add(new EmuObject("Datacenter", dcValue));
        dcObject.set("name", dc.getName());
        dcObject.set("parent", inv.getRootFolder());

        // The chained call depends on set returning the same EmuObject.
        EmuObject hostFolder = inv.add(new EmuObject("Folder", "hostFolder-" + dcValue)).set("name", "host");
        EmuObject vmFolder = inv.add(new EmuObject("Folder", "vmFolder-" + dcValue)).set("name", "vm");
        EmuObject dsFolder = inv.add(new EmuObject("Folder", "dsFolder-" + dcValue)).set("name", "datastore");
        EmuObject netFolder = inv.add(new EmuObject("Folder", "netFolder-" + dcValue)).set("name", "network");
        for (EmuObject folder : new EmuObject[]{hostFolder, vmFolder, dsFolder, netFolder}) {
            folder.set("parent", dcObject.getMor());
        }
        dcObject.set("hostFolder", hostFolder.getMor());
        dcObject.set("vmFolder", vmFolder.getMor());
        dcObject.set("datastoreFolder", dsFolder.getMor());
        dcObject.set("networkFolder", netFolder.getMor());

        // Host references are created by type and morId before any HostSystem object exists, so
        // the datastore mounts can point at hosts built later under the same value.
        List<ManagedObjectReference> hostRefs = new ArrayList<>();
        for (EsxHost host : data.hosts) {
            hostRefs.add(morRef("HostSystem", host.getMorId()));
        }

        // Each datastore is mounted on every host of the datacenter, and the same reference list
        // becomes both the datastore folder's children and the datacenter's datastore property.
        List<ManagedObjectReference> dsRefs = new ArrayList<>();
        for (Datastore ds : data.datastores) {
            dsRefs.add(buildDatastore(inv, ds, hostRefs));
        }
        dsFolder.set("childEntity", dsRefs.toArray(new ManagedObjectReference[0]));
        dcObject.set("datastore", dsRefs.toArray(new ManagedObjectReference[0]));

        List<ManagedObjectReference> netRefs = new ArrayList<>();
        for (Network n : data.networks) {
            netRefs.add(buildNetwork(inv, n));
        }
        netFolder.set("childEntity", netRefs.toArray(new ManagedObjectReference[0]));
        dcObject.set("network", netRefs.toArray(new ManagedObjectReference[0]));

        List<ManagedObjectReference> computeRefs = new ArrayList<>();
        for (EsxHost host : data.hosts) {
            // Hosts with no VM entry get an empty list, and every host gets the full datastore and
            // network lists of its datacenter.
            List<VirtualMachine> hostVms = data.vmsByHostMorId.getOrDefault(host.getMorId(), List.of());
            computeRefs.add(buildComputeResource(inv, host, dcObject.getMor(), vmFolder.getMor(),
                    dsRefs, netRefs, hostVms));
        }
        hostFolder.set("childEntity", computeRefs.toArray(new ManagedObjectReference[0]));

        return dcObject.getMor();
    }

    /**
     * Keys the Datastore object by uuid; datastoreRef later looks datastores up by the same uuid,
     * so the two must agree.
     */
    private ManagedObjectReference buildDatastore(EmuInventory inv, Datastore ds, List<ManagedObjectReference> hostRefs) {
        String value = ds.getUuid();
        EmuObject dsObject = inv.add(new EmuObject("Datastore", value));
        dsObject.set("name", ds.getName());

        DatastoreSummary summary = new DatastoreSummary();
        summary.setName(ds.getName());
        // Missing URL falls back to "/vmfs/volumes/" plus the uuid, and missing type to "VMFS";
        // info reuses the summary's resolved URL.
        summary.setUrl(ds.getUrl() != null ? ds.getUrl() : "/vmfs/volumes/" + value);
        summary.setCapacity(ds.getCapacity());
        summary.setFreeSpace(ds.getFreeSpace());
        summary.setType(ds.getType() != null ? ds.getType() : "VMFS");
        summary.setAccessible(true);
        summary.setMultipleHostAccess(false);
        summary.setDatastore(dsObject.getMor());
        dsObject.set("summary", summary);

        DatastoreInfo info = new DatastoreInfo();
        info.setName(ds.getName());
        info.setUrl(summary.getUrl());
        info.setFreeSpace(ds.getFreeSpace());
        // 63488 GiB expressed in bytes.
        info.setMaxFileSize(63488L * 1024 * 1024 * 1024);
        dsObject.set("info", info);

        // One read-write, mounted, accessible mount per host reference, all from the same host
        // list.
        List<DatastoreHostMount> mounts = new ArrayList<>();
        for (ManagedObjectReference hostRef : hostRefs) {
            HostMountInfo mountInfo = new HostMountInfo();
            mountInfo.setAccessMode("readWrite");
            mountInfo.setMounted(true);
            mountInfo.setAccessible(true);
            DatastoreHostMount mount = new DatastoreHostMount();
            mount.setKey(hostRef);
            mount.setMountInfo(mountInfo);
            mounts.add(mount);
        }
        dsObject.set("host", mounts.toArray(new DatastoreHostMount[0]));

        return dsObject.getMor();
    }

    /**
     * Networks are keyed by morId, unlike datastores and datacenters, which use their uuid.
     */
    private ManagedObjectReference buildNetwork(EmuInventory inv, Network n) {
        String value = n.getMorId();
        EmuObject netObject = inv.add(new EmuObject("Network", value));
        netObject.set("name", n.getName());
        NetworkSummary summary = new NetworkSummary();
        summary.setName(n.getName());
        summary.setAccessible(true);
        summary.setNetwork(netObject.getMor());
        netObject.set("summary", summary);
        return netObject.getMor();
    }

    /**
     * Creates a ComputeResource and a ResourcePool named after the host morId, builds the host
     * beneath them, then each VM, and appends the VM references to the shared vm folder.
     */
    private ManagedObjectReference buildComputeResource(EmuInventory inv, EsxHost host, ManagedObjectReference dcRef,
                                                        ManagedObjectReference vmFolder, List<ManagedObjectReference> dsRefs,
                                                        List<ManagedObjectReference> netRefs,
                                                        List<VirtualMachine> vms) {
        EmuObject compute = inv.add(new EmuObject("ComputeResource", "compute-" + host.getMorId()));
        compute.set("name", host.getName());
        compute.set("parent", dcRef);

        // The child pool list is set empty, so this pool has no nested pools.
        EmuObject resourcePool = inv.add(new EmuObject("ResourcePool", "rp-" + host.getMorId()));
        resourcePool.set("name", "Resources");
        resourcePool.set("resourcePool", new ManagedObjectReference[0]);

        // The host must exist before the VMs, because each VM is given this host reference and the
        // host's vm list is filled after the loop.
        ManagedObjectReference hostRef = buildHostSystem(inv, host, compute.getMor(), dsRefs, netRefs);
        compute.set("host", new ManagedObjectReference[]{hostRef});
        compute.set("resourcePool", resourcePool.getMor());

        List<ManagedObjectReference> vmRefs = new ArrayList<>();
        for (VirtualMachine vm : vms) {
            vmRefs.add(buildVirtualMachine(inv, vm, vmFolder, hostRef, resourcePool.getMor()));
        }
        resourcePool.set("vm", vmRefs.toArray(new ManagedObjectReference[0]));
        // The host is fetched again by its reference to set its vm list, which is only known after
        // all VMs are built.
        inv.resolve(hostRef).set("vm", vmRefs.toArray(new ManagedObjectReference[0]));

        // The vm folder is shared by all hosts of the datacenter, so append to its children
        EmuObject vmFolderObject = inv.resolve(vmFolder);
        List<ManagedObjectReference> existing = new ArrayList<>();
        // On the first host the folder has no childEntity yet, so prior is not an array and only
        // this host's VMs are stored.
        Object prior = vmFolderObject.get("childEntity");
        if (prior instanceof ManagedObjectReference[] references) {
            for (ManagedObjectReference ref : references) existing.add(ref);
        }
        existing.addAll(vmRefs);
        vmFolderObject.set("childEntity", existing.toArray(new ManagedObjectReference[0]));

        return compute.getMor();
    }

    /**
     * Fills the HostSystem's summary, hardware, runtime and config properties, using fixed vendor
     * and model strings plus the host's stored values or defaults.
     */
    private ManagedObjectReference buildHostSystem(EmuInventory inv, EsxHost host, ManagedObjectReference computeRef,
                                                   List<ManagedObjectReference> dsRefs, List<ManagedObjectReference> netRefs) {
        EmuObject hostObject = inv.add(new EmuObject("HostSystem", host.getMorId()));
        hostObject.set("name", host.getName());
        hostObject.set("parent", computeRef);
        hostObject.set("datastore", dsRefs.toArray(new ManagedObjectReference[0]));
        hostObject.set("network", netRefs.toArray(new ManagedObjectReference[0]));

        AboutInfo product = new AboutInfo();
        product.setFullName("VMware ESXi " + STANDALONE_VERSION + " build-emulated");
        product.setName("VMware ESXi");
        product.setVersion(STANDALONE_VERSION);
        product.setApiVersion(STANDALONE_API_VERSION);
        product.setApiType("HostAgent");
        product.setOsType("vmnix-x86");
        product.setProductLineId("embeddedEsx");

        HostConfigSummary configSummary = new HostConfigSummary();
        // The host's hostname is preferred, with its name used when the hostname is missing.
        configSummary.setName(host.getHostname() != null ? host.getHostname() : host.getName());
        configSummary.setProduct(product);
        configSummary.setSslThumbprint("EM:UL:AT:ED:00");

        HostHardwareSummary hardware = new HostHardwareSummary();
        // Null socket and core counts fall back to 2 and 16, matching the seeded host.
        hardware.setNumCpuPkgs((short) intOr(host.getSocketCount(), 2));
        hardware.setNumCpuCores((short) intOr(host.getCoreCount(), 16));
        hardware.setNumCpuThreads((host.getThreadCount() != null ? host.getThreadCount() : 32));
        // Memory is stored in megabytes and reported in bytes; 1024 MB becomes 1,073,741,824, and
        // a null value uses 262039 MB.
        hardware.setMemorySize(mbToBytes(host.getMemorySize(), 262039L));
        hardware.setVendor("Emulation Vendor");
        hardware.setModel("Emulated Host");
        hardware.setCpuModel("Emulated CPU");

        HostListSummary summary = new HostListSummary();
        summary.setHost(hostObject.getMor());
        summary.setConfig(configSummary);
        summary.setHardware(hardware);
        hostObject.set("summary", summary);

        HostSystemInfo systemInfo = new HostSystemInfo();
        systemInfo.setUuid(host.getUuid());
        systemInfo.setVendor("Emulation Vendor");
        systemInfo.setModel("Emulated Host");
        HostHardwareInfo hardwareInfo = new HostHardwareInfo();
        hardwareInfo.setSystemInfo(systemInfo);
        hostObject.set("hardware", hardwareInfo);

        HostRuntimeInfo runtime = new HostRuntimeInfo();
        runtime.setConnectionState(HostSystemConnectionState.CONNECTED);
        // Any power state other than ON, including null, is reported as standby; the connection
        // state is always connected.
        runtime.setPowerState(host.getPowerState() == EsxHost.PowerState.ON
                ? HostSystemPowerState.POWERED_ON : HostSystemPowerState.STAND_BY);
        runtime.setInMaintenanceMode(false);
        hostObject.set("runtime", runtime);

        // The management vmk0 NIC gets the stored IP address string or, when absent, the hostname,
        // with a fixed /24 mask.
        String hostAddress = host.getIpaddresses() != null ? host.getIpaddresses() : host.getHostname();
        HostIpConfig ipConfig = new HostIpConfig();
        ipConfig.setDhcp(false);
        ipConfig.setIpAddress(hostAddress);
        ipConfig.setSubnetMask("255.255.255.0");
        HostVirtualNicSpec vnicSpec = new HostVirtualNicSpec();
        vnicSpec.setIp(ipConfig);
        HostVirtualNic vnic = new HostVirtualNic();
        vnic.setDevice("vmk0");
        vnic.setPortgroup("Management Network");
        vnic.setSpec(vnicSpec);
        HostNetworkInfo networkInfo = new HostNetworkInfo();
        networkInfo.setVnic(new HostVirtualNic[]{vnic});
        HostConfigInfo configInfo = new HostConfigInfo();
        configInfo.setNetwork(networkInfo);
        hostObject.set("config", configInfo);

        return hostObject.getMor();
    }

    /**
     * Converts one stored or seeded VM into a spec, filling defaults for missing fields, and hands
     * it to EmuVmBuilder.assemble to fill the registered VirtualMachine object.
     */
    public ManagedObjectReference buildVirtualMachine(EmuInventory inv, VirtualMachine vm, ManagedObjectReference vmFolder,
                                                      ManagedObjectReference hostRef, ManagedObjectReference rpRef) {
        // The IP address and disk collections are read below, so they are initialized through the
        // resolver first.
        gr.initialize(vm.getIpAddresses());
        gr.initialize(vm.getVirtualDisks());

        EmuObject vmObject = inv.add(new EmuObject("VirtualMachine", vm.getMorId()));
        EmuVmBuilder.Spec spec = new EmuVmBuilder.Spec();
        spec.morId = vm.getMorId();
        spec.name = vm.getName();
        spec.uuid = vm.getUuid();
        spec.instanceUuid = vm.getInstanceUuid();
        spec.guestId = vm.getGuestId();
        // A stored hardware version above the emulated maximum is capped to it; for example 14
        // becomes 10 when the maximum is 10, and null takes the maximum.
        spec.hwVersion = vm.getHwVersion() != null ? Math.min(vm.getHwVersion(), EMULATED_HW_VERSION) : EMULATED_HW_VERSION;
        spec.memoryMb = vm.getMemorySize() != null ? vm.getMemorySize().intValue() : 4096;
        spec.numCpu = vm.getCoreCount() != null ? vm.getCoreCount().intValue() : 2;
        spec.cbtEnabled = Boolean.TRUE.equals(vm.getCbtEnabled());
        spec.poweredOn = vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON;
        // Only the first address is kept as the primary IP; a null or empty list leaves it null.
        spec.primaryIp = vm.getIpAddresses() != null && !vm.getIpAddresses().isEmpty()
                ? vm.getIpAddresses().get(0) : null;
        spec.sizeBytes = vm.getSize() != null ? vm.getSize() : 0L;

        if (vm.getConfigLocation() != null && vm.getConfigLocation().getName() != null) {
            spec.configDatastoreName = vm.getConfigLocation().getName();
        }

        // Missing disk fields default to key 2000, 1 KB and the label "Hard disk 1"; the datastore
        // reference is null when the disk's datastore is not in this inventory.
        List<VirtualDisk> disks = vm.getVirtualDisks();
        if (disks != null) {
            for (VirtualDisk disk : disks) {
                spec.disks.add(new EmuVmBuilder.DiskSpec(
                        disk.getIdentifier() != null ? disk.getIdentifier() : 2000,
                        disk.getCapacityInKb() != null ? disk.getCapacityInKb() : 1L,
                        disk.getName() != null ? disk.getName() : "Hard disk 1",
                        disk.getFileName(),
                        datastoreRef(inv, disk.getDatastore())
                ));
            }
        }

        // Runs after the object is added, so the spec is applied to the same object that the
        // folder, pool and host lists reference.
        EmuVmBuilder.assemble(vmObject, spec, vmFolder, hostRef, rpRef);
        return vmObject.getMor();
    }

    /**
     * Builds a Datastore reference from the uuid and resolves it, returning null for a null
     * datastore or one not registered by buildDatastore.
     */
    private ManagedObjectReference datastoreRef(EmuInventory inv, Datastore ds) {
        if (ds == null) {
            return null;
        }
        EmuObject dsObject = inv.resolve(morRef("Datastore", ds.getUuid()));
        return dsObject != null ? dsObject.getMor() : null;
    }

    /**
     * Creates a bare reference by type and value; it matches a registered object only when both
     * strings equal those used in add.
     */
    private static ManagedObjectReference morRef(String type, String value) {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType(type);
        ref.setValue(value);
        return ref;
    }

    /**
     * Unboxes the value, returning the fallback when it is null.
     */
    private static int intOr(Integer value, int fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Multiplies megabytes by 1024 twice; a null input uses the fallback megabytes.
     */
    private static long mbToBytes(Long megabytes, long fallbackMb) {
        long mb = megabytes != null ? megabytes : fallbackMb;
        return mb * 1024L * 1024L;
    }

    /**
     * Holder for one datacenter's entities, filled by loadDcData or seedDcData and read once by
     * buildDatacenter.
     */
    private static final class DcData {
        private Datacenter dc;
        /**
         * Lists start empty and immutable; the loaders replace them rather than adding to them.
         */
        private List<Datastore> datastores = List.of();
        private List<Network> networks = List.of();
        private List<EsxHost> hosts = List.of();
        /**
         * Maps a host morId to that host's VMs; hosts without an entry are treated as having no
         * VMs.
         */
        private final Map<String, List<VirtualMachine>> vmsByHostMorId = new HashMap<>();
    }
}
