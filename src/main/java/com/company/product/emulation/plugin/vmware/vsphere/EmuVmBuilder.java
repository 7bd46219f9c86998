package com.company.product.emulation.plugin.vmware.vsphere;

import com.company.product.emulation.plugin.universal.transporter.EmulatedVmIdentityRegistry;
import com.vmware.vim25.Description;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineStorageInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Authoring helper for emulated {@code VirtualMachine} objects in the inventory model:
 * it sets the full property set on a {@link EmuObject}, registers the VM in the emulated
 * identity registry when it has a primary IP, and appends the VM to its folder, host and
 * resource pool edges.
 */
public final class EmuVmBuilder
{
  /** One virtual disk of a {@link Spec}. */
  public static final class DiskSpec
  {
    final int key;
    final long capacityKb;
    final String label;
    /** Full datastore path, e.g. {@code [ds] vm/vm_1.vmdk}. */
    final String fileName;
    /** The datastore that owns the backing file. */
    final ManagedObjectReference datastore;

    public DiskSpec(int key, long capacityKb, String label, String fileName,
      ManagedObjectReference datastore)
    {
      this.key = key;
      this.capacityKb = capacityKb;
      this.label = label;
      this.fileName = fileName;
      this.datastore = datastore;
    }
  }

  /** Everything needed to materialize one VM. Mutable for caller-side defaulting. */
  public static final class Spec
  {
    /** Node id — MoRef value. */
    String morId;
    String name;
    /** {@code config.uuid} — SMBIOS bios uuid. */
    String uuid;
    /** {@code config.instanceUuid} — vCenter's own VM identifier. */
    String instanceUuid;
    String guestId;
    long hwVersion = 17;
    int memoryMb = 4096;
    int numCpu = 2;
    boolean cbtEnabled = true;
    boolean poweredOn = true;
    /** Primary IPv4 or null. Registers {@code ip -> uuid} when non-null. */
    String primaryIp;
    /** Total committed bytes (storage summary). */
    long sizeBytes;
    /** Datastore hosting the VM home directory (the {@code [ds]} in vmPathName). */
    String configDatastoreName = DATASTORE_LABEL;
    final List<DiskSpec> disks = new ArrayList<>();
  }

  /** Transporter target-spec handed to {@link #registerTargetVm}. */
  public static final class TargetVm
  {
    final String hostKey;
    final String hostMorId;
    final String datacenterMorId;
    final String configDatastoreMorId;
    final String name;
    final List<String> diskDatastoreMorIds = new ArrayList<>();
    String existingMorId;
    boolean poweredOn;
    int memoryMb = 4096;
    int numCpu = 2;
    String snapshotName;

    public TargetVm(String hostKey, String hostMorId, String datacenterMorId,
      String configDatastoreMorId, String name)
    {
      this.hostKey = hostKey;
      this.hostMorId = hostMorId;
      this.datacenterMorId = datacenterMorId;
      this.configDatastoreMorId = configDatastoreMorId;
      this.name = name;
    }

    /** Reuse the VM with this MoRef if it already exists; otherwise it is created under it. */
    public TargetVm existing(String morId)
    {
      this.existingMorId = morId;
      return this;
    }
    public TargetVm poweredOn(boolean on)
    {
      this.poweredOn = on;
      return this;
    }
    public TargetVm hardware(long memoryMb, int numCpu)
    {
      // Non-positive values keep the current values (defaults 4096 MB, 2 CPUs).
      if (memoryMb > 0)
      {
        this.memoryMb = (int) memoryMb;
      }
      if (numCpu > 0)
      {
        this.numCpu = numCpu;
      }
      return this;
    }
    public TargetVm addDisk(String datastoreMorId)
    {
      // A null id takes the config datastore id as it stands when addDisk is called.
      this.diskDatastoreMorIds.add(datastoreMorId != null ? datastoreMorId
        : this.configDatastoreMorId);
      return this;
    }
    public TargetVm snapshot(String name)
    {
      this.snapshotName = name;
      return this;
    }
  }

  private EmuVmBuilder()
  {
  }

  /** Seeds the name-based UUID so imported VM identities are deterministic. */
  private static final String IMPORT_UUID_SEED = "emu-vmw-import-";
  /** Generic datastore label used when no consumer datastore is in play. */
  private static final String DATASTORE_LABEL = "emu-datastore-01";
  /** MoID prefixes for the inventory-mutating entry points. */
  private static final String TARGET_MOR_PREFIX = "vm-emu-target-";
  private static final String SNAPSHOT_MOR_PREFIX = "snapshot-emu-";
  /** One virtual disk capacity in KB — 80 GiB. */
  private static final long DEFAULT_DISK_CAPACITY_KB = 80L * 1024 * 1024;

  /**
   * Writes the complete property set of an emulated VirtualMachine onto {@code vm}.
   */
  public static void assemble(EmuObject vm, Spec spec,
    ManagedObjectReference parentFolder, ManagedObjectReference hostMor,
    ManagedObjectReference resourcePool)
  {
    vm.set("name", spec.name);
    vm.set("parent", parentFolder);
    vm.set("resourcePool", resourcePool);
    vm.set("overallStatus", ManagedEntityStatus.GREEN);

    // A Spec whose configDatastoreName was nulled by the caller still gets the generic label.
    String configDatastore = spec.configDatastoreName != null ? spec.configDatastoreName
      : DATASTORE_LABEL;
    // For example, name web on the default datastore gives [emu-datastore-01] web/web.vmx;
    // configSummary repeats the same path.
    String vmPathName = "[" + configDatastore + "] " + spec.name + "/" + spec.name + ".vmx";
    String vmxVersion = "vmx-" + spec.hwVersion;
    VirtualMachinePowerState power = spec.poweredOn
      ? VirtualMachinePowerState.POWERED_ON
      : VirtualMachinePowerState.POWERED_OFF;

    VirtualHardware hardware = new VirtualHardware();
    hardware.setMemoryMB(spec.memoryMb);
    hardware.setNumCPU(spec.numCpu);
    hardware.setDevice(buildDevices(spec));

    VirtualMachineFileInfo files = new VirtualMachineFileInfo();
    files.setVmPathName(vmPathName);

    // The ctkEnabled extraConfig entry mirrors changeTrackingEnabled, so both views of CBT agree.
    OptionValue ctk = new OptionValue();
    ctk.setKey("ctkEnabled");
    ctk.setValue(spec.cbtEnabled ? "TRUE" : "FALSE");

    VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
    config.setUuid(spec.uuid);
    config.setInstanceUuid(spec.instanceUuid);
    config.setName(spec.name);
    config.setGuestId(spec.guestId);
    // locationId reuses the bios uuid.
    config.setLocationId(spec.uuid);
    config.setVersion(vmxVersion);
    config.setTemplate(false);
    config.setChangeTrackingEnabled(spec.cbtEnabled);
    config.setFiles(files);
    config.setHardware(hardware);
    config.setExtraConfig(new OptionValue[] { ctk });
    vm.set("config", config);

    VirtualMachineConfigSummary configSummary = new VirtualMachineConfigSummary();
    configSummary.setName(spec.name);
    configSummary.setUuid(spec.uuid);
    configSummary.setInstanceUuid(spec.instanceUuid);
    configSummary.setGuestId(spec.guestId);
    configSummary.setVmPathName(vmPathName);
    configSummary.setTemplate(false);
    configSummary.setNumCpu(spec.numCpu);
    configSummary.setMemorySizeMB(spec.memoryMb);
    configSummary.setAnnotation("Emulated VM");

    VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
    runtime.setHost(hostMor);
    runtime.setPowerState(power);
    runtime.setConnectionState(VirtualMachineConnectionState.CONNECTED);
    vm.set("runtime", runtime);

    GuestInfo guest = new GuestInfo();
    guest.setGuestId(spec.guestId);
    // Tools are reported running and OK whatever the power state; only guestState follows
    // poweredOn.
    guest.setGuestState(spec.poweredOn ? "running" : "notRunning");
    guest.setToolsRunningStatus("guestToolsRunning");
    guest.setToolsStatus(VirtualMachineToolsStatus.TOOLS_OK);
    guest.setIpAddress(spec.primaryIp);
    guest.setHostName(spec.name);
    guest.setNet(buildGuestNics(spec));
    vm.set("guest", guest);

    VirtualMachineGuestSummary guestSummary = new VirtualMachineGuestSummary();
    guestSummary.setGuestId(spec.guestId);
    guestSummary.setToolsRunningStatus("guestToolsRunning");
    guestSummary.setIpAddress(spec.primaryIp);
    guestSummary.setHostName(spec.name);

    VirtualMachineSummary summary = new VirtualMachineSummary();
    summary.setVm(vm.getMor());
    summary.setConfig(configSummary);
    summary.setGuest(guestSummary);
    // summary.runtime gets the same runtime instance that was passed to vm.set("runtime").
    summary.setRuntime(runtime);
    summary.setOverallStatus(ManagedEntityStatus.GREEN);
    vm.set("summary", summary);

    vm.set("storage", buildStorage(spec));

    // A VM with a declared IP is registered in the process-wide identity registry so it
    // can be resolved back to its uuid by IP.
    if (spec.primaryIp != null)
    {
      // Registration comes after all properties are set. A null primaryIp skips both this step and
      // the guest NIC.
      EmulatedVmIdentityRegistry.register(spec.primaryIp, spec.uuid);
    }
  }

  /**
   * Materializes an emulated VirtualMachine for a transporter entity. All inventory values derive
   * deterministically from the entity name (UUIDs from a name seed), so the same name always
   * yields the same VM.
   *
   * @return the imported VM's MoRef, or {@code null} when the inventory has no host, compute
   *         resource or datacenter.
   */
  public static ManagedObjectReference importTransporterVm(EmuInventory inventory, String clientName)
  {
    EmuObject host = inventory.firstOfType("HostSystem");
    EmuObject computeResource = inventory.firstOfType("ComputeResource");
    EmuObject datacenter = inventory.firstOfType("Datacenter");
    if (host == null || computeResource == null || datacenter == null)
    {
      return null;
    }

    ManagedObjectReference parentFolder = (ManagedObjectReference) datacenter.get("vmFolder");
    ManagedObjectReference resourcePool =
      (ManagedObjectReference) computeResource.get("resourcePool");

    // The name seed makes the uuid depend only on clientName, so re-importing the same name yields
    // the same uuid and re-registers the same IP to it.
    String uuid = UUID.nameUUIDFromBytes((IMPORT_UUID_SEED + clientName).getBytes()).toString();
    // Widening to long before Math.abs keeps the MoRef suffix non-negative for every hash value.
    String vmMorValue = "vm-emu-import-" + Math.abs((long) clientName.hashCode());
    String primaryIp = importIp(clientName);

    Spec spec = new Spec();
    spec.morId = vmMorValue;
    spec.name = clientName;
    spec.uuid = uuid;
    // uuid and instanceUuid are the same value here, while target VMs get two independent random
    // ones.
    spec.instanceUuid = uuid; // imported VMs are their own vCenter instance
    spec.guestId = "otherGuest64";
    spec.memoryMb = 8192;
    spec.numCpu = 2;
    spec.poweredOn = false;
    spec.primaryIp = primaryIp;
    // 80 GiB = 85,899,345,920 bytes; divided by 1024 this gives 83,886,080 KB, the same as
    // DEFAULT_DISK_CAPACITY_KB.
    spec.sizeBytes = 80L * 1024 * 1024 * 1024;
    EmuObject datastore = inventory.firstOfType("Datastore");
    spec.disks.add(new DiskSpec(2000, spec.sizeBytes / 1024, "Hard disk 1",
      "[" + DATASTORE_LABEL + "] " + clientName + "/" + clientName + ".vmdk",
      datastore != null ? datastore.getMor() : null));

    EmuObject vm = inventory.add(new EmuObject("VirtualMachine", vmMorValue));
    assemble(vm, spec, parentFolder, host.getMor(), resourcePool);

    // As in registerTargetVm, these edges are appended with a duplicate check.
    if (parentFolder != null)
    {
      appendEdgeOnce(inventory, inventory.resolve(parentFolder), "childEntity", vm.getMor());
    }
    appendEdgeOnce(inventory, host, "vm", vm.getMor());
    EmuObject rpObject = inventory.resolve(resourcePool);
    if (rpObject != null)
    {
      appendEdgeOnce(inventory, rpObject, "vm", vm.getMor());
    }
    return vm.getMor();
  }

  /**
   * Materializes (or reuses) the VM a content-lib transporter item points at. Looks up the
   * emulated {@link EmuInventory} from {@code spec.hostKey} and delegates to the inventory-explicit
   * overload; returns {@code null} when the host key does not resolve to an emulated session.
   */
  public static ManagedObjectReference registerTargetVm(TargetVm spec)
  {
    EmuInventory inventory = spec.hostKey == null ? null
      : EmulatedVsphereClientFactory.inventoryIfEmulated(spec.hostKey);
    return inventory == null ? null : registerTargetVm(inventory, spec);
  }

  /**
   * Materializes (or reuses) the VM a content-lib transporter item points at. An existing VM
   * found by {@code existingMorId} is reused rather than duplicated.
   *
   * @return the VM's MoRef, or {@code null} when no host can be resolved.
   */
  public static ManagedObjectReference registerTargetVm(EmuInventory inventory, TargetVm spec)
  {
    // Lookup and create run under the inventory's monitor, so two calls with the same
    // existingMorId cannot both miss and both create.
    synchronized (inventory)
    {
      // A reused VM is returned as found: poweredOn, hardware and disks of the spec are ignored,
      // and only the snapshot is applied.
      EmuObject vm = resolve(inventory, "VirtualMachine", spec.existingMorId);
      if (vm == null)
      {
        vm = createTargetVm(inventory, spec);
        if (vm == null)
        {
          return null;
        }
      }
      if (spec.snapshotName != null)
      {
        addSnapshot(inventory, vm, spec.snapshotName);
      }
      return vm.getMor();
    }
  }

  /**
   * Adds {@code snapshotName} to {@code vm}'s root snapshot list, stamping the snapshot with the
   * VM's current {@code config}. If a root snapshot with the same name exists, it is returned
   * instead.
   *
   * @return the snapshot's MoRef.
   */
  public static ManagedObjectReference addSnapshot(EmuInventory inventory, EmuObject vm,
    String snapshotName)
  {
    // Anything other than a snapshot info under "snapshot", including null, starts a fresh, empty
    // tree.
    Object existing = vm.get("snapshot");
    VirtualMachineSnapshotInfo info = existing instanceof VirtualMachineSnapshotInfo
      ? (VirtualMachineSnapshotInfo) existing : new VirtualMachineSnapshotInfo();
    List<VirtualMachineSnapshotTree> roots = new ArrayList<>();
    if (info.getRootSnapshotList() != null)
    {
      roots.addAll(Arrays.asList(info.getRootSnapshotList()));
    }
    for (VirtualMachineSnapshotTree node : roots)
    {
      // Only root snapshots are compared by name; a match returns that snapshot without changing
      // currentSnapshot.
      if (snapshotName.equals(node.getName()))
      {
        return node.getSnapshot();
      }
    }

    EmuObject snapshot = inventory.add(new EmuObject("VirtualMachineSnapshot",
      SNAPSHOT_MOR_PREFIX + UUID.randomUUID()));
    snapshot.set("config", vm.get("config"));
    snapshot.set("vm", vm.getMor());

    VirtualMachineSnapshotTree tree = new VirtualMachineSnapshotTree();
    tree.setSnapshot(snapshot.getMor());
    tree.setVm(vm.getMor());
    tree.setName(snapshotName);
    tree.setDescription("");
    // Ids come from the inventory sequence, narrowed to int.
    tree.setId((int) inventory.nextSequence());
    tree.setCreateTime(now());
    // The tree records the VM power state at the time it is taken; powerState() treats a missing
    // state as powered off.
    tree.setState(powerState(vm));
    tree.setQuiesced(false);
    tree.setChildSnapshotList(new VirtualMachineSnapshotTree[0]);

    roots.add(tree);
    info.setRootSnapshotList(roots.toArray(new VirtualMachineSnapshotTree[0]));
    // The new snapshot becomes current, and it is appended as another root rather than as a child
    // of the previous current one.
    info.setCurrentSnapshot(snapshot.getMor());
    vm.set("snapshot", info);
    return snapshot.getMor();
  }

  private static EmuObject createTargetVm(EmuInventory inventory, TargetVm spec)
  {
    // An unresolvable or null hostMorId falls back to the first HostSystem; null is returned only
    // when the inventory has none.
    EmuObject host = resolve(inventory, "HostSystem", spec.hostMorId);
    if (host == null)
    {
      host = inventory.firstOfType("HostSystem");
    }
    if (host == null)
    {
      return null; // No host resolvable.
    }

    EmuObject computeResource = inventory.resolve((ManagedObjectReference) host.get("parent"));
    ManagedObjectReference resourcePool = computeResource != null
      ? (ManagedObjectReference) computeResource.get("resourcePool") : null;
    // Datacenter lookup falls back from the explicit id, to the compute resource's parent, to the
    // first datacenter in the inventory.
    EmuObject datacenter = resolve(inventory, "Datacenter", spec.datacenterMorId);
    if (datacenter == null && computeResource != null)
    {
      datacenter = inventory.resolve((ManagedObjectReference) computeResource.get("parent"));
    }
    if (datacenter == null)
    {
      datacenter = inventory.firstOfType("Datacenter");
    }
    ManagedObjectReference parentFolder = datacenter != null
      ? (ManagedObjectReference) datacenter.get("vmFolder") : null;

    Spec report = new Spec();
    // When existingMorId is given but did not resolve, the VM is created under that id, so a later
    // call with the same id finds and reuses it.
    report.morId = spec.existingMorId != null ? spec.existingMorId
      : TARGET_MOR_PREFIX + UUID.randomUUID();
    report.name = spec.name;
    report.uuid = UUID.randomUUID().toString();
    report.instanceUuid = UUID.randomUUID().toString();
    report.guestId = "otherGuest64";
    report.hwVersion = EmulatedVsphereInventoryBuilder.EMULATED_HW_VERSION;
    report.memoryMb = spec.memoryMb;
    report.numCpu = spec.numCpu;
    report.poweredOn = spec.poweredOn;
    report.configDatastoreName = datastoreName(
      datastore(inventory, host, spec.configDatastoreMorId));

    // With no disks requested, one disk is placed on the config datastore; a null id there falls
    // back through datastore().
    List<String> diskDsMors = new ArrayList<>(spec.diskDatastoreMorIds);
    if (diskDsMors.isEmpty())
    {
      diskDsMors.add(spec.configDatastoreMorId);
    }
    for (int i = 0; i < diskDsMors.size(); i++)
    {
      EmuObject ds = datastore(inventory, host, diskDsMors.get(i));
      String dsName = datastoreName(ds);
      // The first disk has no suffix and later ones get _i, e.g. [ds] web/web.vmdk, then [ds]
      // web/web_1.vmdk.
      String fileName = "[" + dsName + "] " + spec.name + "/" + spec.name
        + (i == 0 ? "" : "_" + i) + ".vmdk";
      // Keys run 2000, 2001, … and labels Hard disk 1, 2, …, so each disk stays distinct within
      // config.hardware.device.
      report.disks.add(new DiskSpec(2000 + i, DEFAULT_DISK_CAPACITY_KB,
        "Hard disk " + (i + 1), fileName, ds != null ? ds.getMor() : null));
    }
    // 83,886,080 KB × 1024 = 85,899,345,920 bytes per disk; two disks report 171,798,691,840
    // bytes. The long constant keeps the product from overflowing int.
    report.sizeBytes = DEFAULT_DISK_CAPACITY_KB * 1024 * report.disks.size();

    EmuObject vm = inventory.add(new EmuObject("VirtualMachine", report.morId));
    assemble(vm, report, parentFolder, host.getMor(), resourcePool);

    // appendEdgeOnce: the edges may already exist, so they must not be duplicated.
    appendEdgeOnce(inventory, inventory.resolve(parentFolder), "childEntity", vm.getMor());
    appendEdgeOnce(inventory, host, "vm", vm.getMor());
    appendEdgeOnce(inventory, inventory.resolve(resourcePool), "vm", vm.getMor());
    return vm;
  }

  /** The datastore for a MoR when resolvable, else the host's first datastore, else any inventory datastore. */
  private static EmuObject datastore(EmuInventory inventory, EmuObject host, String datastoreMor)
  {
    EmuObject datastore = resolve(inventory, "Datastore", datastoreMor);
    Object dsEdges = host.get("datastore");
    // The host's first datastore edge is used only when the MoRef is missing or unresolvable; an
    // empty edge array falls through to any datastore.
    if (datastore == null && dsEdges instanceof ManagedObjectReference[]
      && ((ManagedObjectReference[]) dsEdges).length > 0)
    {
      datastore = inventory.resolve(((ManagedObjectReference[]) dsEdges)[0]);
    }
    return datastore != null ? datastore : inventory.firstOfType("Datastore");
  }

  private static String datastoreName(EmuObject datastore)
  {
    Object name = datastore != null ? datastore.get("name") : null;
    // Missing datastores or non-String names fall back to the generic label, so disk paths always
    // carry a datastore name.
    return name instanceof String ? (String) name : DATASTORE_LABEL;
  }

  private static EmuObject resolve(EmuInventory inventory, String type, String value)
  {
    // A null id means "not given", and callers then take their fallback.
    if (value == null)
    {
      return null;
    }
    ManagedObjectReference mor = new ManagedObjectReference();
    mor.setType(type);
    mor.setValue(value);
    return inventory.resolve(mor);
  }

  /** {@link EmuInventory#appendEdge} with an existence check — re-registration must not duplicate. */
  private static void appendEdgeOnce(EmuInventory inventory, EmuObject vertex, String edge,
    ManagedObjectReference ref)
  {
    // The folder or resource pool may not resolve; in that case the edge is skipped and no error
    // is raised.
    if (vertex == null)
    {
      return;
    }
    Object current = vertex.get(edge);
    if (current instanceof ManagedObjectReference[])
    {
      for (ManagedObjectReference existing : (ManagedObjectReference[]) current)
      {
        // Matching is by type and value, so a separate MoRef object that names the same entity
        // counts as already present.
        if (ref.getType().equals(existing.getType()) && ref.getValue().equals(existing.getValue()))
        {
          return;
        }
      }
    }
    inventory.appendEdge(vertex, edge, ref);
  }

  private static VirtualMachinePowerState powerState(EmuObject vm)
  {
    Object runtime = vm.get("runtime");
    VirtualMachinePowerState state = runtime instanceof VirtualMachineRuntimeInfo
      ? ((VirtualMachineRuntimeInfo) runtime).getPowerState() : null;
    return state != null ? state : VirtualMachinePowerState.POWERED_OFF;
  }

  private static XMLGregorianCalendar now()
  {
    try
    {
      // GregorianCalendar uses the default time zone, so create times are local.
      return DatatypeFactory.newInstance()
        .newXMLGregorianCalendar(new GregorianCalendar());
    }
    catch (DatatypeConfigurationException e)
    {
      throw new IllegalStateException("Emulator mode: no XML datatype factory", e);
    }
  }

  private static VirtualDevice[] buildDevices(Spec spec)
  {
    List<VirtualDevice> devices = new ArrayList<>();
    for (DiskSpec disk : spec.disks)
    {
      devices.add(buildDisk(disk));
    }
    return devices.toArray(new VirtualDevice[0]);
  }

  private static VirtualDisk buildDisk(DiskSpec spec)
  {
    VirtualDisk disk = new VirtualDisk();
    disk.setKey(spec.key);
    disk.setCapacityInKB(spec.capacityKb);
    disk.setControllerKey(1000);
    // Every disk gets controller 1000 and unit 0; only key, label, file and datastore differ
    // between disks.
    disk.setUnitNumber(0);
    disk.setIofilter(new String[0]);

    Description description = new Description();
    description.setLabel(spec.label);
    description.setSummary(spec.label);
    disk.setDeviceInfo(description);

    VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
    backing.setFileName(spec.fileName);
    backing.setDiskMode("persistent");
    backing.setThinProvisioned(true);
    backing.setDatastore(spec.datastore);
    disk.setBacking(backing);
    return disk;
  }

  /** VM-level {@code guest.net} — present only when a primary IP was declared. */
  private static GuestNicInfo[] buildGuestNics(Spec spec)
  {
    if (spec.primaryIp == null)
    {
      return new GuestNicInfo[0];
    }
    GuestNicInfo nic = new GuestNicInfo();
    nic.setMacAddress(syntheticMac(spec.uuid));
    nic.setConnected(true);
    nic.setIpAddress(new String[] { spec.primaryIp });
    nic.setNetwork("emu-vm-network");
    return new GuestNicInfo[] { nic };
  }

  private static VirtualMachineStorageInfo buildStorage(Spec spec)
  {
    VirtualMachineUsageOnDatastore usage = new VirtualMachineUsageOnDatastore();
    // A single usage entry holds the full sizeBytes under the first disk's datastore, even when
    // disks span several; with no disks the datastore is null.
    usage.setDatastore(spec.disks.isEmpty() ? null : spec.disks.get(0).datastore);
    usage.setCommitted(spec.sizeBytes);
    usage.setUncommitted(0L);
    usage.setUnshared(spec.sizeBytes);

    VirtualMachineStorageInfo storage = new VirtualMachineStorageInfo();
    storage.setPerDatastoreUsage(new VirtualMachineUsageOnDatastore[] { usage });
    return storage;
  }

  /** Deterministic 172.31.128-255.x ip per client name. */
  private static String importIp(String clientName)
  {
    int h = Math.abs(clientName.hashCode());
    // Third octet is 128 + (0..127), so 128..255; fourth is 1 + (0..253), so 1..254, which avoids
    // .0 and .255. For example, h = 1000 gives 172.31.131.239.
    return "172.31." + (128 + (h >>> 8) % 128) + "." + (1 + Math.floorMod(h, 254));
  }

  /** VMware-prefixed MAC derived from the VM uuid (deterministic). */
  private static String syntheticMac(String uuid)
  {
    int h = uuid == null ? 0 : uuid.hashCode();
    // The 0x3f mask keeps the fourth octet in 00..3f; the last two octets take the low 16 hash
    // bits. A null uuid gives 00:50:56:00:00:00.
    return String.format("00:50:56:%02x:%02x:%02x", (h >>> 16) & 0x3f, (h >>> 8) & 0xff, h & 0xff);
  }
}
