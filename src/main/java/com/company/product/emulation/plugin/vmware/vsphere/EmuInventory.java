/*
 * Holds an in-memory vSphere-style inventory for one host key: objects stored under the
 * "type:value" of their reference, task records, and two byte maps keyed by strings. Callers add
 * objects, link them by appending references to named properties, and walk the containment tree
 * from any node. A per-type table of edge names drives that walk. One counter numbers both tasks
 * and nextSequence calls.
 */
package com.company.product.emulation.plugin.vmware.vsphere;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class EmuInventory {

    // Which reference-valued properties hold the containment (tree) edges per type.
    private static final Map<String, String[]> CONTAINMENT_EDGES = new LinkedHashMap<>();

    static {
        CONTAINMENT_EDGES.put("Folder", new String[]{"childEntity"});
        CONTAINMENT_EDGES.put("Datacenter", new String[]{"hostFolder", "vmFolder", "datastoreFolder", "networkFolder"});
        CONTAINMENT_EDGES.put("ComputeResource", new String[]{"host", "resourcePool"});
        CONTAINMENT_EDGES.put("ClusterComputeResource", new String[]{"host", "resourcePool"});
        CONTAINMENT_EDGES.put("ResourcePool", new String[]{"resourcePool", "vm"});
        CONTAINMENT_EDGES.put("HostSystem", new String[]{"vm"});
    }

    private final String hostKey;
    private final Map<String, EmuObject> objects = new ConcurrentHashMap<>();
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    private final Map<String, byte[]> datastoreFiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> guestFiles = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    private AboutInfo about;
    private ServiceContent serviceContent;
    private ManagedObjectReference rootFolder;

    public EmuInventory(String hostKey) {
        this.hostKey = hostKey;
    }

    public String getHostKey() {
        return hostKey;
    }

    public EmuObject add(EmuObject object) {
        // An object with the same type and value replaces the earlier one, while a Folder
        // "group-1" and a Datacenter "group-1" coexist.
        objects.put(key(object.getMor()), object);
        return object;
    }

    public EmuObject resolve(ManagedObjectReference mor) {
        return mor == null ? null : objects.get(key(mor));
    }

    /**
     * ConcurrentHashMap iteration is not insertion order, so with several objects of one type,
     * which one is returned does not follow add order.
     */
    public EmuObject firstOfType(String type) {
        for (EmuObject object : objects.values()) {
            if (object.getType().equals(type)) {
                return object;
            }
        }
        return null;
    }

    public void appendEdge(EmuObject owner, String edge, ManagedObjectReference ref) {
        // A new array is built on each call, so a reader holding the previous array keeps it
        // unchanged; a prior value that is not an array, such as a single reference, is dropped.
        List<ManagedObjectReference> refs = new ArrayList<>();
        Object prior = owner.get(edge);
        if (prior instanceof ManagedObjectReference[]) {
            refs.addAll(Arrays.asList((ManagedObjectReference[]) prior));
        }
        refs.add(ref);
        owner.set(edge, refs.toArray(new ManagedObjectReference[0]));
    }

    /**
     * References to this object in other objects' edges stay in place; they then resolve to null,
     * which collect ignores.
     */
    public void remove(ManagedObjectReference mor) {
        if (mor != null) {
            objects.remove(key(mor));
        }
    }

    /** The given object plus every descendant reachable via containment edges. */
    public List<EmuObject> containmentClosure(EmuObject start) {
        List<EmuObject> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        collect(start, result, seen);
        return result;
    }

    private void collect(EmuObject node, List<EmuObject> result, Set<String> seen) {
        // The seen set stops revisits, so a shared child appears once and cycles end. Order is
        // depth-first pre-order, e.g. Datacenter, hostFolder, that folder's children, then
        // vmFolder.
        if (node == null || !seen.add(key(node.getMor()))) {
            return;
        }
        result.add(node);
        String[] edges = CONTAINMENT_EDGES.get(node.getType());
        if (edges == null) {
            return;
        }
        for (String edge : edges) {
            // A property may hold one reference or an array; edgeRefs turns either into a list and
            // anything else into an empty one.
            for (ManagedObjectReference ref : edgeRefs(node.get(edge))) {
                collect(resolve(ref), result, seen);
            }
        }
    }

    private static List<ManagedObjectReference> edgeRefs(Object value) {
        if (value instanceof ManagedObjectReference) {
            return List.of((ManagedObjectReference) value);
        }
        if (value instanceof ManagedObjectReference[]) {
            return Arrays.asList((ManagedObjectReference[]) value);
        }
        return List.of();
    }

    public AboutInfo getAbout() {
        return about;
    }

    public void setAbout(AboutInfo about) {
        this.about = about;
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public void setServiceContent(ServiceContent serviceContent) {
        this.serviceContent = serviceContent;
    }

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(ManagedObjectReference rootFolder) {
        this.rootFolder = rootFolder;
    }

    public ManagedObjectReference newTask(TaskInfo info) {
        // nextSequence shares this counter, so task numbers can skip: task-1, then nextSequence
        // returns 2, then the next task is task-3.
        String value = "emu-vmw-task-" + sequence.incrementAndGet();
        EmuObject taskObject = new EmuObject("Task", value);
        info.setTask(taskObject.getMor());
        info.setKey(value);
        taskObject.set("info", info);
        add(taskObject);
        tasks.put(value, info);
        return taskObject.getMor();
    }

    public TaskInfo task(ManagedObjectReference mor) {
        // Looks up by value only and ignores the reference's type.
        return mor == null ? null : tasks.get(mor.getValue());
    }

    /**
     * Returns the live map, so writes by callers change the inventory's contents directly.
     */
    public Map<String, byte[]> datastoreFiles() {
        return datastoreFiles;
    }

    public Map<String, byte[]> guestFiles() {
        return guestFiles;
    }

    public long nextSequence() {
        return sequence.incrementAndGet();
    }

    private static String key(ManagedObjectReference mor) {
        return mor.getType() + ":" + mor.getValue();
    }
}
