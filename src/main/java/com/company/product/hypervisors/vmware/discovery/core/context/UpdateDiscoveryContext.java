package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The context of a refresh of a discovery item that is already in the inventory (as opposed to
 * one being added): items found are updated in place.
 */
public class UpdateDiscoveryContext extends DiscoveryContext {

    /**
     * The top-level context of a refresh: found hosts, found VMs and tags start empty.
     */
    public UpdateDiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem di, Map<String, Folder> folders,
            boolean skipTagDiscovery) {
        super(virtualCenter, di, folders, new HashSet<>(), new HashSet<>(), new HashMap<>(), skipTagDiscovery);
    }

    /**
     * The context of one datacenter of a refresh; sets and maps are kept as passed.
     */
    public UpdateDiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter, VmwareDiscoveryItem di,
            Map<String, Folder> folders, Map<String, Cluster> clusters, Map<String, EsxHost> esxHosts,
            Set<Long> foundEsxHosts, Set<Long> foundVms, Map<String, ResourcePool> resourcePools,
            Map<String, Network> networks, Map<String, Datastore> datastores,
            Map<String, DatastoreCluster> datastoreClusters, Map<String, Tag> tags,
            Map<String, EsxMergeInfo> standaloneEsxToMergeMap, boolean skipTagDiscovery, DateTime timestamp) {
        super(datacenter, virtualCenter, di, folders, clusters, esxHosts, foundEsxHosts, foundVms, resourcePools,
                networks, datastores, datastoreClusters, standaloneEsxToMergeMap, tags, skipTagDiscovery, timestamp);
    }
}
