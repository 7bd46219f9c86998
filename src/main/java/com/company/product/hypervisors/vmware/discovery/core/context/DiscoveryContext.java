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
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Getters exist for every field, but only datacenter, tagCatalogLoaded and skipReason can change
 * after construction. Their chained setters return this.
 */
@Getter
@Accessors(chain = true)
public class DiscoveryContext {

    private VirtualCenter virtualCenter;
    @Setter
    private Datacenter datacenter;
    private VmwareDiscoveryItem di;
    private Map<String, Folder> folders;
    private Map<String, Cluster> clusters;
    private Map<String, EsxHost> esxHosts;
    private Set<Long> foundEsxHosts;
    private Set<Long> foundVms;
    private Map<String, EsxMergeInfo> esxHostsToMerge;
    private Map<String, ResourcePool> resourcePools;
    private Map<String, Network> networks;
    private Map<String, Datastore> datastores;
    private Map<String, DatastoreCluster> datastoreClusters;

    /**
     * Set once per context. Every constructor fills it, so it is never null.
     */
    private final DateTime timestamp;

    private boolean skipTagDiscovery;
    private Map<String, Tag> tags;
    @Setter
    private boolean tagCatalogLoaded;

    @Setter
    private VmDiscoverySkipReason skipReason;

    public DiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter,
            VmwareDiscoveryItem di, Map<String, Folder> folders, Map<String, Cluster> clusters,
            Map<String, EsxHost> esxHosts, Set<Long> foundEsxHosts, Set<Long> foundVms,
            Map<String, ResourcePool> resourcePools, Map<String, Network> networks,
            Map<String, Datastore> datastores, Map<String, DatastoreCluster> datastoreClusters,
            Map<String, EsxMergeInfo> standaloneEsxToMergeMap,
            Map<String, Tag> tags,
            boolean skipTagDiscovery,
            DateTime timestamp) {
        // Maps and sets are kept as passed, not copied, so the caller and this context share the
        // same instances.
        this.datacenter = datacenter;
        this.virtualCenter = virtualCenter;
        this.di = di;
        this.folders = folders;
        this.clusters = clusters;
        this.esxHosts = esxHosts;
        this.foundEsxHosts = foundEsxHosts;
        this.foundVms = foundVms;
        this.resourcePools = resourcePools;
        this.networks = networks;
        this.datastores = datastores;
        this.datastoreClusters = datastoreClusters;
        this.esxHostsToMerge = standaloneEsxToMergeMap;
        this.tags = tags;
        this.skipTagDiscovery = skipTagDiscovery;
        // A null timestamp falls back to the current time.
        this.timestamp = timestamp == null ? DatetimeUtils.getCurrentDatetime() : timestamp;
    }

    public DiscoveryContext() {
        this.timestamp = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Leaves datacenter, clusters, hosts, pools, networks, datastores and the merge map null. Only
     * datacenter can be set afterwards.
     */
    public DiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem di,
            Map<String, Folder> folders,
            Set<Long> foundEsxHosts, Set<Long> foundVms, Map<String, Tag> tags,
            boolean skipTagDiscovery) {
        this.virtualCenter = virtualCenter;
        this.di = di;
        this.folders = folders;
        this.foundEsxHosts = foundEsxHosts;
        this.foundVms = foundVms;
        this.tags = tags;
        this.skipTagDiscovery = skipTagDiscovery;
        this.timestamp = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Standalone means no VirtualCenter was given, as with the no-argument constructor.
     */
    public boolean isStandalone() {
        return this.virtualCenter == null;
    }

    /**
     * Needs a context from the full constructor, because the other two leave esxHostsToMerge null
     * and this dereferences it. Keys are host-system MOR ids.
     */
    public boolean shouldStandaloneEsxBeMerged(final String hostSystemMorId) {
        return esxHostsToMerge.containsKey(hostSystemMorId);
    }
}
