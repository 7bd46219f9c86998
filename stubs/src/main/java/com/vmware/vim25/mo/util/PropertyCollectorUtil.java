// Stands in for PropertyCollectorUtil of VMware's vSphere Java client (mo layer): reads properties
// of many managed objects in one property collector call. Not VMware code.
package com.vmware.vim25.mo.util;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServerConnection;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class PropertyCollectorUtil {

    private static final String ARRAY_HOLDER_PREFIX = ManagedObjectReference.class.getPackageName() + ".ArrayOf";

    private PropertyCollectorUtil() {
    }

    /**
     * Reads the given property paths of managed objects that share one connection and one type.
     *
     * @return one table per object, in the order of mos, mapping each path to its value; a path whose
     *         value is unset is left out. Array values come as Java arrays, e.g. VirtualMachineSnapshotTree[].
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Hashtable[] retrieveProperties(ManagedObject[] mos, String moType, String[] propPaths)
            throws RemoteException {
        Hashtable[] tables = new Hashtable[mos.length];
        if (mos.length == 0) {
            return tables;
        }
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType(moType);
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setPathSet(propPaths);

        ObjectSpec[] objectSpecs = new ObjectSpec[mos.length];
        Map<String, Integer> indexByValue = new HashMap<>();
        for (int i = 0; i < mos.length; i++) {
            tables[i] = new Hashtable<String, Object>();
            objectSpecs[i] = new ObjectSpec();
            objectSpecs[i].setObj(mos[i].getMOR());
            objectSpecs[i].setSkip(Boolean.FALSE);
            indexByValue.put(mos[i].getMOR().getValue(), i);
        }
        PropertyFilterSpec filterSpec = new PropertyFilterSpec();
        filterSpec.setObjectSet(objectSpecs);
        filterSpec.setPropSet(new PropertySpec[] {propertySpec});

        ServerConnection connection = mos[0].getServerConnection();
        ObjectContent[] contents = connection.getVimService().retrieveProperties(
                connection.getServiceInstance().getServiceContent().getPropertyCollector(),
                new PropertyFilterSpec[] {filterSpec});
        if (contents == null) {
            return tables;
        }
        for (ObjectContent content : contents) {
            Integer index = indexByValue.get(content.getObj().getValue());
            if (index == null || content.getPropSet() == null) {
                continue;
            }
            for (DynamicProperty property : content.getPropSet()) {
                Object value = convertProperty(property.getVal());
                if (value != null) {
                    tables[index].put(property.getName(), value);
                }
            }
        }
        return tables;
    }

    /**
     * Unwraps a vim25 array holder, e.g. ArrayOfManagedObjectReference, into the array it holds; any
     * other value is returned as it is.
     */
    private static Object convertProperty(Object value) {
        if (value == null || !value.getClass().getName().startsWith(ARRAY_HOLDER_PREFIX)) {
            return value;
        }
        String elementType = value.getClass().getName().substring(ARRAY_HOLDER_PREFIX.length());
        try {
            return value.getClass().getMethod("get" + elementType).invoke(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot unwrap " + value.getClass().getName(), e);
        }
    }

    /**
     * Selection specs that walk the whole inventory tree: folders, datacenters, compute resources,
     * hosts, resource pools and the VMs in them.
     */
    public static SelectionSpec[] buildFullTraversal() {
        TraversalSpec resourcePoolToVm = traversal("rpToVm", "ResourcePool", "vm");
        TraversalSpec resourcePoolToPool = traversal("rpToRp", "ResourcePool", "resourcePool",
                selection("rpToRp"), selection("rpToVm"));
        TraversalSpec computeResourceToPool = traversal("crToRp", "ComputeResource", "resourcePool",
                selection("rpToRp"), selection("rpToVm"));
        TraversalSpec computeResourceToHost = traversal("crToH", "ComputeResource", "host");
        TraversalSpec datacenterToHostFolder = traversal("dcToHf", "Datacenter", "hostFolder", selection("visitFolders"));
        TraversalSpec datacenterToVmFolder = traversal("dcToVmf", "Datacenter", "vmFolder", selection("visitFolders"));
        TraversalSpec datacenterToDatastoreFolder = traversal("dcToDs", "Datacenter", "datastoreFolder",
                selection("visitFolders"));
        TraversalSpec datacenterToNetworkFolder = traversal("dcToNetf", "Datacenter", "networkFolder",
                selection("visitFolders"));
        TraversalSpec hostToVm = traversal("HToVm", "HostSystem", "vm", selection("visitFolders"));
        TraversalSpec visitFolders = traversal("visitFolders", "Folder", "childEntity",
                selection("visitFolders"), selection("dcToHf"), selection("dcToVmf"), selection("dcToDs"),
                selection("dcToNetf"), selection("crToH"), selection("crToRp"), selection("HToVm"),
                selection("rpToVm"));
        return new SelectionSpec[] {visitFolders, datacenterToVmFolder, datacenterToHostFolder,
                datacenterToDatastoreFolder, datacenterToNetworkFolder, computeResourceToHost,
                computeResourceToPool, hostToVm, resourcePoolToPool, resourcePoolToVm};
    }

    private static SelectionSpec selection(String name) {
        SelectionSpec spec = new SelectionSpec();
        spec.setName(name);
        return spec;
    }

    private static TraversalSpec traversal(String name, String type, String path, SelectionSpec... selectSet) {
        TraversalSpec spec = new TraversalSpec();
        spec.setName(name);
        spec.setType(type);
        spec.setPath(path);
        spec.setSkip(Boolean.FALSE);
        spec.setSelectSet(selectSet);
        return spec;
    }
}
