package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The context of a refresh of single VMs of one datacenter, outside a full discovery: the VMs are
 * merged into the stored ones, and their folder, resource pool and datastores are looked up in
 * the inventory instead of in maps filled by the scan. The datacenter must be attached when this
 * is built, since its vCenter is read.
 */
public class MergeVmDiscoveryContext extends DiscoveryContext {

    public MergeVmDiscoveryContext(VmwareDiscoveryItem di, Datacenter datacenter, boolean skipTagDiscovery) {
        super(datacenter, datacenter.getVirtualCenter(), di, new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashSet<>(), new HashSet<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>(), skipTagDiscovery, null);
    }
}
