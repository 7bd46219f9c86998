/*
 * Answers vim25 calls for one emulated VMware host by switching on the method name in invoke. Each
 * call reads or changes the EmuInventory passed to the constructor, which is the only state the
 * class holds. Reads go through the property-collector path: retrieveProperties, collectProps,
 * resolvePath, readField and wireValue. Changes such as power, snapshot, destroy and import edit
 * inventory objects, then register a finished task through successTask or a ready lease through
 * newLease. Uploaded and generated files live as byte arrays in inventory.datastoreFiles; put
 * stores them and both get methods serve them back by URL substring.
 */
package com.company.product.emulation.plugin.vmware.vsphere;

import com.company.product.emulation.plugin.universal.transporter.EmulatedVmIdentityRegistry;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineImportSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.ws.Argument;
import com.vmware.vim25.ws.emu.VimEmulationHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link VimEmulationHandler} for one VMware host's inventory. Every vim25 call is answered
 * from the in-memory {@link EmuInventory} with vim25 objects. Task-returning operations return
 * an already-terminal {@link com.vmware.vim25.TaskInfoState#SUCCESS} task; the work (import,
 * snapshot, power) is done synchronously inside the call.
 */
public class EmulatedVsphereDispatcher implements VimEmulationHandler {

    // Minimal valid 1x1 PNG returned for the GET of a CreateScreenshot artifact.
    private static final byte[] CANNED_PNG = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n',
            0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1F,
            (byte) 0x15, (byte) 0xC4, (byte) 0x89,
            0, 0, 0, 13, 'I', 'D', 'A', 'T', 'x', (byte) 0x9C, 'c', 0, 1, 0, 0, 5, 0, 1,
            0x0D, 0x0A, 0x2D, (byte) 0xB4,
            0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 'B', '`', (byte) 0x82
    };

    /**
     * Any other dispatcher built over the same inventory shares this state, so changes made
     * through one are visible through the other.
     */
    private final EmuInventory inventory;

    /**
     * No copy is taken here; the dispatcher works on the caller's inventory directly.
     */
    public EmulatedVsphereDispatcher(EmuInventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Object invoke(String methodName, Argument[] parameters, String returnType) throws RemoteException {
        // The first positional argument is the _this MOR of the operation.
        ManagedObjectReference thisRef = parameters != null && parameters.length > 0
                ? (ManagedObjectReference) parameters[0].getValue() : null;
        // thisRef is null when there are no parameters. The cast assumes the first argument's
        // value is a ManagedObjectReference. Methods that ignore thisRef still pass through this
        // cast.
        switch (methodName) {
            // Service content, session and no-op calls.
            case "RetrieveServiceContent":
                // The service content comes straight from the inventory, so the root folder and
                // manager references the client sees are the ones the inventory holds.
                return inventory.getServiceContent();
            case "Login":
            case "LoginByToken":
            case "LoginBySSPI":
                // All three login styles produce the same session; only a "userName" argument,
                // when present, changes the result.
                return session(stringArg(parameters, "userName"));
            case "Logout":
            case "DestroyPropertyFilter":
            case "CancelWaitForUpdates":
            case "HttpNfcLeaseProgress":
            case "HttpNfcLeaseComplete":
            case "MakeDirectoryInGuest":
            case "DeleteDirectoryInGuest":
            case "MoveFileInGuest":
                // These calls return nothing because the emulator keeps no filter, lease-progress
                // or guest-directory state.
                return null;

            // Reads / filters answered by the inventory graph.
            case "CurrentTime":
                // The result is the local clock at call time, not a time stored in the inventory.
                return Calendar.getInstance();
            case "RetrieveProperties":
                // The specSet array cast assumes the argument arrives as PropertyFilterSpec[]. A
                // missing argument yields null, which retrieveProperties turns into an empty
                // result.
                return retrieveProperties((PropertyFilterSpec[]) objArg(parameters, "specSet"));
            case "RetrievePropertiesEx":
                return retrievePropertiesEx((PropertyFilterSpec[]) objArg(parameters, "specSet"));
            case "CreateFilter":
                // Only a fresh reference is minted; no filter object is stored in the inventory.
                return createFilterRef();
            case "WaitForUpdates":
            case "WaitForUpdatesEx":
                // Each wait returns the same empty update set at once, so a client waiting for
                // changes never blocks and never sees updates.
                return emptyUpdateSet();

            // Tasks (already-terminal SUCCESS; work done synchronously).
            case "PowerOnVM_Task":
                return powerTask(thisRef, VirtualMachinePowerState.POWERED_ON);
            case "PowerOffVM_Task":
                return powerTask(thisRef, VirtualMachinePowerState.POWERED_OFF);
            case "CreateSnapshot_Task":
                // addSnapshot runs before successTask, so the snapshot already exists when the
                // task is created. require throws ManagedObjectNotFound for an unknown VM before
                // anything changes.
                return successTask(thisRef, EmuVmBuilder.addSnapshot(inventory, require(thisRef), stringArg(parameters, "name")));
            case "RemoveSnapshot_Task":
                return removeSnapshotTask(thisRef);
            case "RevertToSnapshot_Task":
                return revertToSnapshotTask(thisRef);
            case "DeleteDatastoreFile_Task":
                // No datastore file is removed here; the call only reports success.
                return successTask(thisRef, null);
            case "CreateScreenshot_Task":
                return screenshotTask(thisRef);
            case "Destroy_Task":
                return destroyTask(thisRef);

            // Import.
            case "CreateImportSpec":
                // cisp may be absent or of another type; importSpecResult then falls back to a
                // default entity name.
                return importSpecResult(objArg(parameters, "cisp"));
            case "ImportVApp":
                return importVApp(objArg(parameters, "spec"));

            // Guest operations.
            case "CreateTemporaryFileInGuest":
                // Guest file names and transfer URLs draw on inventory.nextSequence, so each call
                // yields a distinct suffix.
                return "emuguest-tmp-" + inventory.nextSequence();
            case "InitiateFileTransferToGuest":
                return "emuguest://" + inventory.getHostKey() + "/put/" + inventory.nextSequence();
            case "InitiateFileTransferFromGuest":
                return fileTransferFromGuest();
            case "StartProgramInGuest":
                // The returned pid is the next sequence number plus 4200. For example, sequence 7
                // gives pid 4207.
                return 4200L + inventory.nextSequence();
            case "ListProcessesInGuest":
                // Only the first requested pid is echoed back, with exit code 0.
                return listProcesses((long[]) objArg(parameters, "pids"));
            case "ReadEnvironmentVariableInGuest":
                // The result is always an empty list, whatever variable names are asked for.
                return new ArrayList<String>();
            case "QueryPerf":
                return EmuPerformance.query(inventory, (PerfQuerySpec[]) objArg(parameters, "querySpec"));

            default:
                // Any call not listed fails loudly with the method name, rather than returning a
                // default value.
                throw new RemoteException("Emulator mode: unemulated vim25 call " + methodName);
        }
    }

    @Override
    public InputStream get(String url) throws RemoteException {
        // The stream wraps the stored array itself, so the whole file is already in memory.
        return new ByteArrayInputStream(datastoreBytes(url));
    }

    @Override
    public void get(String url, File targetFile) throws RemoteException {
        try {
            // An existing target file is overwritten. A write failure is rethrown as a
            // RemoteException naming the URL.
            Files.write(targetFile.toPath(), datastoreBytes(url));
        } catch (IOException e) {
            throw new RemoteException("Emulator mode: cannot write emulated download " + url, e);
        }
    }

    @Override
    public void put(String url, InputStream in) throws RemoteException {
        // The caller's stream is closed here, even when reading fails.
        try (InputStream stream = in) {
            // The whole upload is read into memory and stored under the full URL. A later GET of
            // the same URL matches because a URL always contains itself.
            inventory.datastoreFiles().put(url, stream.readAllBytes());
        } catch (IOException e) {
            throw new RemoteException("Emulator mode: cannot read emulated upload " + url, e);
        }
    }

    private byte[] datastoreBytes(String url) throws RemoteException {
        for (Map.Entry<String, byte[]> entry : inventory.datastoreFiles().entrySet()) {
            // Matching uses substring containment, so a stored key can answer any URL that embeds
            // it. The first key found while iterating wins.
            if (url.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        // This fallback serves a screenshot URL whose file was never stored. A URL that was stored
        // by screenshotTask matches in the loop above first.
        if (url.contains("emu-screenshot")) {
            return CANNED_PNG;
        }
        // A URL that matches neither a stored key nor the screenshot marker is rejected.
        throw new RemoteException("Emulator mode: unemulated GET " + url);
    }

    // ------------------------------------------------------------------ service content / session

    private UserSession session(String userName) {
        // The session is built fresh on every login; nothing is recorded in the inventory.
        UserSession session = new UserSession();
        // The session key depends only on the host key, so every login to the same host gets the
        // same key.
        session.setKey("emu-session-" + inventory.getHostKey());
        // Without a "userName" argument, the session reports "emulated" as the user.
        session.setUserName(userName != null ? userName : "emulated");
        session.setFullName("Emulated Session");
        session.setLocale("en");
        session.setMessageLocale("en");
        return session;
    }

    private ManagedObjectReference createFilterRef() {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType("PropertyFilter");
        // The sequence suffix keeps each returned filter reference distinct.
        ref.setValue("emu-vmw-filter-" + inventory.nextSequence());
        return ref;
    }

    private UpdateSet emptyUpdateSet() {
        UpdateSet set = new UpdateSet();
        // The version string is always "1"; no update is ever tracked.
        set.setVersion("1");
        set.setFilterSet(new PropertyFilterUpdate[0]);
        return set;
    }

    // ------------------------------------------------------------------ tasks

    private ManagedObjectReference powerTask(ManagedObjectReference vmRef, VirtualMachinePowerState state) throws RemoteException {
        // require throws ManagedObjectNotFound for an unknown VM, so no task is created in that
        // case.
        EmuObject vm = require(vmRef);
        Object runtime = vm.get("runtime");
        // The power state is set both here and in summary.runtime below, so readers of
        // "runtime.powerState" and "summary.runtime.powerState" agree. A property of another type
        // is left alone.
        if (runtime instanceof VirtualMachineRuntimeInfo) {
            ((VirtualMachineRuntimeInfo) runtime).setPowerState(state);
        }
        Object summary = vm.get("summary");
        if (summary instanceof VirtualMachineSummary) {
            VirtualMachineRuntimeInfo sr = ((VirtualMachineSummary) summary).getRuntime();
            if (sr != null) {
                sr.setPowerState(state);
            }
        }
        // The task entity is the VM, and the task has no result.
        return successTask(vmRef, null);
    }

    private ManagedObjectReference screenshotTask(ManagedObjectReference vmRef) throws RemoteException {
        EmuObject vm = require(vmRef);
        // For a VM value of vm-12, the file key is emu-screenshot-vm-12.png and the task result is
        // "[emu-datastore-01] vm-12/emu-screenshot-vm-12.png". A later GET of that path matches
        // the stored key.
        String file = "emu-screenshot-" + vm.getMor().getValue() + ".png";
        inventory.datastoreFiles().put(file, CANNED_PNG);
        String result = "[emu-datastore-01] " + vm.getMor().getValue() + "/" + file;
        return successTask(vmRef, result);
    }

    private ManagedObjectReference destroyTask(ManagedObjectReference vmRef) throws RemoteException {
        EmuObject vm = require(vmRef);
        Object config = vm.get("config");
        if (config instanceof VirtualMachineConfigInfo) {
            String uuid = ((VirtualMachineConfigInfo) config).getUuid();
            // The identity registry is cleared by the VM's config UUID before the VM leaves the
            // inventory. A VM without a VirtualMachineConfigInfo config is only removed from the
            // inventory.
            EmulatedVmIdentityRegistry.unregisterVm(uuid);
        }
        // Once removed, the reference no longer resolves, so the returned task still names a VM
        // that is gone.
        inventory.remove(vmRef);
        return successTask(vmRef, null);
    }

    /**
     * Drops the snapshot from its VM's tree. The emulated tree holds roots only (see
     * EmuVmBuilder.addSnapshot), so no children move up; a VM left without snapshots has no
     * snapshot property, and removing the current snapshot leaves none current.
     */
    private ManagedObjectReference removeSnapshotTask(ManagedObjectReference snapshotRef) throws RemoteException {
        // The snapshot must resolve first, and then its "vm" property must resolve. Either failure
        // throws ManagedObjectNotFound before the tree changes.
        EmuObject vm = require((ManagedObjectReference) require(snapshotRef).get("vm"));
        VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
        // The roots are copied into an ArrayList because List.of returns an immutable list, and
        // removeIf would throw on it.
        List<VirtualMachineSnapshotTree> roots = new ArrayList<>(List.of(info.getRootSnapshotList()));
        // Matching compares reference values only; the types are not checked.
        roots.removeIf(node -> snapshotRef.getValue().equals(node.getSnapshot().getValue()));
        info.setRootSnapshotList(roots.toArray(new VirtualMachineSnapshotTree[0]));
        if (info.getCurrentSnapshot() != null && snapshotRef.getValue().equals(info.getCurrentSnapshot().getValue())) {
            info.setCurrentSnapshot(null);
        }
        if (roots.isEmpty()) {
            // The property is removed, not left empty. A VM with no snapshots then reads as having
            // no snapshot at all.
            vm.properties().remove("snapshot");
        }
        // The snapshot object is dropped from the inventory last, after its tree entry is gone.
        // The task entity is the VM.
        inventory.remove(snapshotRef);
        return successTask(vm.getMor(), null);
    }

    /**
     * The VM takes back the config stamped on the snapshot, which becomes current.
     */
    private ManagedObjectReference revertToSnapshotTask(ManagedObjectReference snapshotRef) throws RemoteException {
        EmuObject snapshot = require(snapshotRef);
        EmuObject vm = require((ManagedObjectReference) snapshot.get("vm"));
        // The VM's config property is set to the value held on the snapshot object. This assumes
        // the VM carries a VirtualMachineSnapshotInfo under "snapshot".
        vm.set("config", snapshot.get("config"));
        ((VirtualMachineSnapshotInfo) vm.get("snapshot")).setCurrentSnapshot(snapshotRef);
        return successTask(vm.getMor(), null);
    }

    /**
     * Every task built here is already finished, so a caller waiting on the task sees success on
     * its first read.
     */
    private ManagedObjectReference successTask(ManagedObjectReference entity, Object result) {
        TaskInfo info = new TaskInfo();
        info.setState(TaskInfoState.SUCCESS);
        info.setEntity(entity);
        info.setResult(result);
        info.setCancelled(false);
        info.setCancelable(false);
        info.setProgress(100);
        // The returned reference is the one inventory.newTask gives for this TaskInfo.
        return inventory.newTask(info);
    }

    // ------------------------------------------------------------------ import / guest

    private OvfCreateImportSpecResult importSpecResult(Object cisp) {
        // Any cisp that is not an OvfCreateImportSpecParams, null included, uses the default name
        // "emu-transporter".
        String entityName = cisp instanceof OvfCreateImportSpecParams
                ? ((OvfCreateImportSpecParams) cisp).getEntityName() : "emu-transporter";
        VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
        configSpec.setName(entityName);
        VirtualMachineImportSpec importSpec = new VirtualMachineImportSpec();
        importSpec.setConfigSpec(configSpec);
        OvfCreateImportSpecResult result = new OvfCreateImportSpecResult();
        result.setImportSpec(importSpec);
        // The file-item list is empty, so the result asks for no file uploads.
        result.setFileItem(new OvfFileItem[0]);
        return result;
    }

    /**
     * The name comes back from the spec's config when CreateImportSpec set one; otherwise it is
     * "emu-transporter".
     */
    private ManagedObjectReference importVApp(Object spec) {
        String entityName = "emu-transporter";
        if (spec instanceof VirtualMachineImportSpec) {
            VirtualMachineConfigSpec configSpec = ((VirtualMachineImportSpec) spec).getConfigSpec();
            if (configSpec != null && configSpec.getName() != null) {
                entityName = configSpec.getName();
            }
        }
        // The VM exists as soon as the import call returns, before any lease progress or
        // completion. Both of those calls are no-ops.
        ManagedObjectReference vmRef = EmuVmBuilder.importTransporterVm(inventory, entityName);
        return newLease(vmRef);
    }

    private ManagedObjectReference newLease(ManagedObjectReference vmRef) {
        EmuObject lease = new EmuObject("HttpNfcLease", "emu-vmw-lease-" + inventory.nextSequence());
        // The lease is READY immediately and has no device URLs, so there is nothing to upload.
        lease.set("state", HttpNfcLeaseState.READY);
        HttpNfcLeaseInfo info = new HttpNfcLeaseInfo();
        info.setLease(lease.getMor());
        info.setEntity(vmRef);
        info.setDeviceUrl(new HttpNfcLeaseDeviceUrl[0]);
        info.setTotalDiskCapacityInKB(0L);
        // This lease timeout of 300 is reported to the client but never enforced.
        info.setLeaseTimeout(300);
        lease.set("info", info);
        inventory.add(lease);
        return lease.getMor();
    }

    private FileTransferInformation fileTransferFromGuest() {
        FileTransferInformation info = new FileTransferInformation();
        info.setUrl("emuguest://" + inventory.getHostKey() + "/get/" + inventory.nextSequence());
        // The reported size is always 0.
        info.setSize(0L);
        return info;
    }

    private GuestProcessInfo[] listProcesses(long[] pids) {
        // With a null or empty pid array, the process is reported with pid 0.
        long pid = pids != null && pids.length > 0 ? pids[0] : 0L;
        GuestProcessInfo process = new GuestProcessInfo();
        process.setPid(pid);
        process.setName("emulated");
        process.setExitCode(0);
        return new GuestProcessInfo[] {process};
    }

    // ------------------------------------------------------------------ lookup

    private EmuObject require(ManagedObjectReference ref) throws RemoteException {
        // inventory.resolve returning null is the only case that raises ManagedObjectNotFound
        // here.
        EmuObject object = inventory.resolve(ref);
        if (object == null) {
            // The fault carries the missing reference, so callers can tell which object was
            // absent.
            ManagedObjectNotFound fault = new ManagedObjectNotFound();
            fault.setObj(ref);
            throw fault;
        }
        return object;
    }

    // ------------------------------------------------------------------ property collector

    private RetrieveResult retrievePropertiesEx(PropertyFilterSpec[] specSet) throws RemoteException {
        ObjectContent[] objects = retrieveProperties(specSet);
        if (objects.length == 0) {
            // An empty match yields null rather than an empty RetrieveResult.
            return null;
        }
        RetrieveResult result = new RetrieveResult();
        result.setObjects(objects);
        return result;
    }

    private ObjectContent[] retrieveProperties(PropertyFilterSpec[] specSet) throws RemoteException {
        // A null spec set yields an empty array, which retrievePropertiesEx in turn turns into
        // null.
        if (specSet == null) {
            return new ObjectContent[0];
        }
        List<ObjectContent> out = new ArrayList<>();
        for (PropertyFilterSpec pfs : specSet) {
            for (ObjectSpec os : pfs.getObjectSet()) {
                // Every object spec must name a resolvable start object; an unknown one fails the
                // whole call with ManagedObjectNotFound.
                EmuObject start = require(os.getObj());
                // Any non-empty select set triggers a full walk of the containment closure. The
                // traversal specs themselves are never read.
                boolean traverse = os.getSelectSet() != null && os.getSelectSet().length > 0;
                List<EmuObject> targets = traverse ? inventory.containmentClosure(start) : List.of(start);
                // Skip only has effect when the start object is also among the targets. Without
                // traversal, skip=true returns nothing for that spec.
                boolean skip = Boolean.TRUE.equals(os.isSkip());
                for (EmuObject target : targets) {
                    if (skip && target == start) {
                        continue;
                    }
                    List<DynamicProperty> props = collectProps(target, pfs.getPropSet());
                    // An object with no collected values is still returned, with an empty property
                    // set, when some spec's type matches it. Objects of other types are dropped.
                    if (props.isEmpty() && !matchesAnySpec(target, pfs.getPropSet())) {
                        continue;
                    }
                    ObjectContent oc = new ObjectContent();
                    oc.setObj(target.getMor());
                    oc.setPropSet(props.toArray(new DynamicProperty[0]));
                    out.add(oc);
                }
            }
        }
        return out.toArray(new ObjectContent[0]);
    }

    /**
     * This decides whether an object with no collected values still appears in the result: it does
     * when any spec's type fits the object.
     */
    private boolean matchesAnySpec(EmuObject target, PropertySpec[] specs) {
        for (PropertySpec ps : specs) {
            if (typeMatches(ps.getType(), target.getType())) {
                return true;
            }
        }
        return false;
    }

    private List<DynamicProperty> collectProps(EmuObject target, PropertySpec[] specs) {
        // The LinkedHashMap keeps each path at its first position. A later spec naming the same
        // path replaces the value but not the order.
        Map<String, Object> byName = new LinkedHashMap<>();
        for (PropertySpec ps : specs) {
            if (!typeMatches(ps.getType(), target.getType())) {
                continue;
            }
            // With all=true, every stored property is copied under its own name, and pathSet is
            // ignored for that spec.
            if (Boolean.TRUE.equals(ps.isAll())) {
                byName.putAll(target.properties());
            } else if (ps.getPathSet() != null) {
                for (String path : ps.getPathSet()) {
                    Object value = resolvePath(target, path);
                    // Paths that resolve to null are left out rather than sent as null values.
                    if (value != null) {
                        byName.put(path, value);
                    }
                }
            }
        }
        List<DynamicProperty> props = new ArrayList<>();
        for (Map.Entry<String, Object> entry : byName.entrySet()) {
            DynamicProperty dp = new DynamicProperty();
            dp.setName(entry.getKey());
            dp.setVal(wireValue(entry.getValue()));
            props.add(dp);
        }
        return props;
    }

    /**
     * Wraps a non-primitive Java array value into its vim25 array holder when one exists.
     * Holder naming is mechanical: {@code ManagedObjectReference[]} resolves to
     * {@code ArrayOfManagedObjectReference}. Values with no holder class are returned unchanged.
     */
    private Object wireValue(Object value) {
        // Null values, non-arrays and primitive arrays such as int[] skip the reflection and are
        // returned unchanged.
        if (value == null || !value.getClass().isArray() || value.getClass().getComponentType().isPrimitive()) {
            return value;
        }
        String simpleName = value.getClass().getComponentType().getSimpleName();
        try {
            // For VirtualMachineSnapshotTree[], the holder class looked up is
            // ArrayOfVirtualMachineSnapshotTree, in the same package as ManagedObjectReference.
            String holderName = ManagedObjectReference.class.getPackageName() + ".ArrayOf" + simpleName;
            Class<?> holderClass = Class.forName(holderName);
            Object holder = holderClass.getDeclaredConstructor().newInstance();
            // The setter must take exactly the array's runtime class; getMethod does not accept a
            // supertype match.
            holderClass.getMethod("set" + simpleName, value.getClass()).invoke(holder, value);
            return holder;
        } catch (ReflectiveOperationException noHolder) {
            return value;
        }
    }

    private Object resolvePath(EmuObject target, String path) {
        // For the path "summary.runtime.powerState", the first segment is read from the inventory
        // object. getRuntime() and then getPowerState() are called on the results.
        String[] segments = path.split("\\.");
        // A missing first property, or a null value at any step, ends the walk with null.
        Object current = target.get(segments[0]);
        for (int i = 1; i < segments.length && current != null; i++) {
            current = readField(current, segments[i]);
        }
        return current;
    }

    private Object readField(Object owner, String field) {
        // The first letter is capitalized to build the accessor name, so "powerState" becomes
        // getPowerState or isPowerState.
        String cap = Character.toUpperCase(field.charAt(0)) + field.substring(1);
        // The get form is tried first, then the is form used by boolean accessors. Any reflective
        // failure, including an exception thrown by the getter, moves on to the next form.
        for (String getter : new String[] {"get" + cap, "is" + cap}) {
            try {
                return owner.getClass().getMethod(getter).invoke(owner);
            } catch (ReflectiveOperationException e) {
                // try next accessor
            }
        }
        return null;
    }

    /**
     * A null spec type matches every object. An exact type name matches only that type.
     */
    private boolean typeMatches(String specType, String objectType) {
        if (specType == null || specType.equals(objectType)) {
            return true;
        }
        // "ManagedEntity" stands for the ten inventory types listed in isManagedEntity. For
        // example, it matches "Datastore" but not "PropertyFilter".
        if ("ManagedEntity".equals(specType)) {
            return isManagedEntity(objectType);
        }
        // A cluster counts as a ComputeResource, but "Folder" does not match "Datacenter".
        if ("ComputeResource".equals(specType)) {
            return "ComputeResource".equals(objectType) || "ClusterComputeResource".equals(objectType);
        }
        return false;
    }

    /**
     * The switch throws NullPointerException for a null type, so callers must pass the object's
     * non-null type name.
     */
    private boolean isManagedEntity(String type) {
        switch (type) {
            case "Folder":
            case "Datacenter":
            case "ComputeResource":
            case "ClusterComputeResource":
            case "HostSystem":
            case "ResourcePool":
            case "Datastore":
            case "Network":
            case "DistributedVirtualPortgroup":
            case "VirtualMachine":
                return true;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------ arguments

    private String stringArg(Argument[] parameters, String name) {
        // A non-string value is turned into text with toString; an absent argument stays null.
        Object value = objArg(parameters, name);
        return value == null ? null : value.toString();
    }

    /**
     * Arguments are matched by name, not position, and the first argument with that name wins.
     * Null parameters or a missing name yield null.
     */
    private Object objArg(Argument[] parameters, String name) {
        if (parameters == null) {
            return null;
        }
        for (Argument argument : parameters) {
            if (name.equals(argument.getName())) {
                return argument.getValue();
            }
        }
        return null;
    }
}
