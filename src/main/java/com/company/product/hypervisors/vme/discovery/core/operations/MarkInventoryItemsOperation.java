/*
 * Marks the stale VME inventory records of one discovery item as NOT_FOUND after a discovery pass,
 * and returns their ids grouped by type. A record is stale when its updated time is null or
 * earlier than the pass timestamp. Stale records are checked against the manager: clouds by zone,
 * clusters by uuid per zone, hosts by server, VMs through the discovery service and groups by
 * uuid. Stale storages and networks are marked with no lookup. The order is top-down, so spared
 * parents shield their children and gone parents take their children with them, even fresh ones.
 * An unreachable manager aborts the run, while any other lookup failure spares the record.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.VmeDiscoveryService;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.util.VmeUtils;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.libs.vme.model.GroupDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("VmeMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    /**
     * Result of a manager lookup; only GONE leads to marking, so UNKNOWN spares a record exactly
     * as PRESENT does.
     */
    private static enum Liveness {
        /** Still known to the manager */
        PRESENT,
        /** No longer known to the manager */
        GONE,
        /** Could not be decided */
        UNKNOWN
    }

    @Autowired private GenericResolver gr;
    @Autowired private VmeDiscoveryDao dao;
    @Autowired private VmeDiscoveryService vmeDiscoveryService;
    /**
     * Only used for info notes about spared records and failed existence checks.
     */
    @Autowired @Qualifier("AlerterDiscovery") private Alerter alerter;

    /**
     * The returned map always holds the same seven types, each with a set that may be empty. Any
     * failure is wrapped in VmeDiscoveryServiceException, and the transaction is set to roll back
     * on it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Map<HasTypeId, Set<Long>> run(
            VmeDiscoveryItem di, VmeService service, DateTime timestamp) throws VmeDiscoveryServiceException {
        try {
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(7);
            plannedForRemoval.put(VmeConstants.TYPE.VME_CLOUD, new HashSet<Long>(1));
            plannedForRemoval.put(VmeConstants.TYPE.VME_CLUSTER, new HashSet<Long>(1));
            plannedForRemoval.put(VmeConstants.TYPE.VME_HOST, new HashSet<Long>(5));
            plannedForRemoval.put(VmeConstants.TYPE.VME_VM, new HashSet<Long>(5));
            plannedForRemoval.put(VmeConstants.TYPE.VME_STORAGE, new HashSet<Long>(5));
            plannedForRemoval.put(VmeConstants.TYPE.VME_NETWORK, new HashSet<Long>(5));
            plannedForRemoval.put(VmeConstants.TYPE.VME_GROUP, new HashSet<Long>(5));

            // These are the map's own sets, so ids added through them end up in the returned map.
            final Set<Long> plannedClouds = plannedForRemoval.get(VmeConstants.TYPE.VME_CLOUD);
            final Set<Long> plannedClusters = plannedForRemoval.get(VmeConstants.TYPE.VME_CLUSTER);
            final Set<Long> plannedHosts = plannedForRemoval.get(VmeConstants.TYPE.VME_HOST);
            final Set<Long> plannedVms = plannedForRemoval.get(VmeConstants.TYPE.VME_VM);

            // Ids of stale clouds not found gone; their clusters and networks are kept without a
            // check. Fresh clouds are in neither set, so their children are judged by their own
            // staleness.
            final Set<Long> sparedClouds = new HashSet<Long>();

            for (VmeCloud cloud : dao.listClouds(di.getId())) {
                // skip entities updated by this pass
                if (!isStale(cloud.getUpdated(), timestamp)) {
                    continue;
                }
                // A null zone from the manager or a 404 gives GONE. A missing zone id or another
                // error gives UNKNOWN, and the cloud is spared with an info note.
                if (Liveness.GONE == cloudLiveness(service, cloud)) {
                    cloud.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(cloud);
                    plannedClouds.add(cloud.getId());
                } else {
                    sparedClouds.add(cloud.getId());
                    alerter.l7info(
                            Options.prefixedBy(new Identifiable[] { di }),
                            "vme.services.discovery.ict.spared",
                            new Object[] { cloud.getName() });
                }
            }

            final Set<Long> sparedClusters = new HashSet<Long>();
            // Cluster uuids per zone id, filled on first use so each zone's cluster list is
            // fetched at most once per run; a failed fetch is cached as null.
            final Map<Long, Set<String>> liveClusterUuidsByZone = new HashMap<Long, Set<String>>();

            for (VmeCluster cluster : dao.listClusters(di.getId())) {
                final VmeCloud cloud = cluster.getCloud();

                // Clusters of a spared cloud are kept with no lookup and no note.
                if (null != cloud && sparedClouds.contains(cloud.getId())) {
                    sparedClusters.add(cluster.getId());
                    continue;
                }

                // A gone cloud overrides staleness: a cluster updated in this pass is still marked
                // when its cloud was marked above.
                final boolean cloudGone = null != cloud && plannedClouds.contains(cloud.getId());

                if (!cloudGone && !isStale(cluster.getUpdated(), timestamp)) {
                    continue;
                }
                // With a gone cloud the condition short-circuits, so no manager call is made and
                // the else branch marks the cluster.
                if (!cloudGone
                        && Liveness.GONE != clusterLiveness(service, cloud, cluster, liveClusterUuidsByZone)) {
                    sparedClusters.add(cluster.getId());
                    alerter.l7info(
                            Options.prefixedBy(new Identifiable[] { di }),
                            "vme.services.discovery.ict.spared",
                            new Object[] { cluster.getName() });
                } else {
                    cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(cluster);
                    plannedClusters.add(cluster.getId());
                }
            }

            final Set<Long> sparedHosts = new HashSet<Long>();

            for (VmeHost host : dao.listHosts(di.getId())) {
                final VmeCluster cluster = host.getCluster();

                // Same rules one level down: a spared cluster keeps its hosts, a gone cluster
                // marks them regardless of their timestamps.
                if (null != cluster && sparedClusters.contains(cluster.getId())) {
                    sparedHosts.add(host.getId());
                    continue;
                }

                final boolean clusterGone = null != cluster && plannedClusters.contains(cluster.getId());

                if (!clusterGone && !isStale(host.getUpdated(), timestamp)) {
                    continue;
                }
                // Hosts of a gone cluster skip the server lookup through the short-circuit.
                if (!clusterGone
                        && Liveness.GONE != hostLiveness(service, host)) {
                    sparedHosts.add(host.getId());
                    alerter.l7info(
                            Options.prefixedBy(new Identifiable[] { di }),
                            "vme.services.discovery.ict.spared",
                            new Object[] { host.getName() });
                } else {
                    host.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(host);
                    plannedHosts.add(host.getId());

                    // VMs of a gone host are marked with it
                    for (VmeVirtualMachine vm : dao.listVmsByHost(host.getId())) {
                        vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(vm);
                        // Recording these VMs here lets the VM loop below skip them instead of
                        // checking them again.
                        plannedVms.add(vm.getId());
                    }
                }
            }

            // Only stale VMs not already marked and not on a spared host reach the existence
            // check; a VM on a fresh host is still checked.
            for (VmeVirtualMachine vm : dao.listVms(di.getId())) {
                if (plannedVms.contains(vm.getId())) {
                    continue;
                }
                if (!isStale(vm.getUpdated(), timestamp)) {
                    continue;
                }
                if (null != vm.getHost() && sparedHosts.contains(vm.getHost().getId())) {
                    continue;
                }

                boolean exists;
                try {
                    exists = vmeDiscoveryService.exists(vm);
                } catch (Throwable t) {
                    // An unreachable manager aborts the whole run; any other error spares this VM
                    // with a note and moves on.
                    failIfManagerUnreachable(t);
                    // skip on failure
                    alerter.l7info(
                            Options.prefixedBy(new Identifiable[] { di }),
                            "vme.services.discovery.ict.exist.check",
                            new Object[] { vm.getName(), Utils.getDescription(t) });
                    continue;
                }

                if (!exists) {
                    vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(vm);
                    plannedVms.add(vm.getId());
                }
            }

            // Storages get no manager lookup: any stale storage, or one under a gone cluster, is
            // marked unless its cluster was spared.
            for (VmeStorage storage : dao.listStorages(di.getId())) {
                VmeCluster cluster = storage.getCluster();

                if (null != cluster && sparedClusters.contains(cluster.getId())) {
                    continue;
                }

                final boolean clusterGone = null != cluster && plannedClusters.contains(cluster.getId());

                if (!clusterGone && !isStale(storage.getUpdated(), timestamp)) {
                    continue;
                }

                storage.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(storage);
                plannedForRemoval.get(VmeConstants.TYPE.VME_STORAGE).add(storage.getId());
            }

            // Networks follow the same rule at cloud level: kept under spared clouds, marked when
            // stale or when their cloud is gone.
            for (VmeNetwork network : dao.listNetworks(di.getId())) {
                VmeCloud cloud = network.getCloud();

                if (null != cloud && sparedClouds.contains(cloud.getId())) {
                    continue;
                }

                final boolean cloudGone = null != cloud && plannedClouds.contains(cloud.getId());

                if (!cloudGone && !isStale(network.getUpdated(), timestamp)) {
                    continue;
                }

                network.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(network);
                plannedForRemoval.get(VmeConstants.TYPE.VME_NETWORK).add(network.getId());
            }

            // Fetched lazily on the first stale group. A failed fetch leaves it null, so the next
            // stale group tries the fetch again.
            Set<String> liveGroupUuids = null;

            for (VmeGroup group : dao.listGroups(di.getId())) {
                if (!isStale(group.getUpdated(), timestamp)) {
                    continue;
                }
                if (null == liveGroupUuids) {
                    liveGroupUuids = liveGroupUuids(service);
                }
                // A null set means the list could not be read, and the group is spared rather than
                // marked.
                if (null == liveGroupUuids || liveGroupUuids.contains(group.getUuid())) {
                    alerter.l7info(
                            Options.prefixedBy(new Identifiable[] { di }),
                            "vme.services.discovery.ict.spared",
                            new Object[] { group.getName() });
                } else {
                    group.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(group);
                    plannedForRemoval.get(VmeConstants.TYPE.VME_GROUP).add(group.getId());
                }
            }

            return plannedForRemoval;
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * Equal times are not stale. With a timestamp of 10:00, an update at 09:59 is stale, while one
     * at 10:00 is kept.
     */
    private boolean isStale(DateTime updated, DateTime timestamp) {
        return updated == null || timestamp.compareTo(updated) > 0;
    }

    /**
     * Without a zone id there is nothing to look up, and the cloud counts as UNKNOWN.
     */
    private Liveness cloudLiveness(
            VmeService service, VmeCloud cloud) throws VmeDiscoveryServiceException {
        if (null == cloud.getZoneId()) {
            return Liveness.UNKNOWN;
        }
        try {
            return null != service.getZone(cloud.getZoneId()) ? Liveness.PRESENT : Liveness.GONE;
        } catch (Throwable t) {
            failIfManagerUnreachable(t);
            return notFound(t) ? Liveness.GONE : Liveness.UNKNOWN;
        }
    }

    private Liveness clusterLiveness(
            VmeService service,
            VmeCloud cloud,
            VmeCluster cluster,
            Map<Long, Set<String>> liveClusterUuidsByZone
    ) throws VmeDiscoveryServiceException {
        // Any missing identifier gives UNKNOWN without a manager call.
        if (null == cloud || null == cloud.getZoneId() || null == cluster.getUuid()) {
            // not enough identifiers to look the cluster up
            return Liveness.UNKNOWN;
        }
        Long zoneId = cloud.getZoneId();
        // containsKey rather than a get-null test, so a cached null from a failed fetch is not
        // fetched again for the same zone.
        if (!liveClusterUuidsByZone.containsKey(zoneId)) {
            liveClusterUuidsByZone.put(zoneId, liveClusterUuids(service, zoneId));
        }
        Set<String> uuids = liveClusterUuidsByZone.get(zoneId);
        if (null == uuids) {
            // cluster list of the zone could not be fetched
            return Liveness.UNKNOWN;
        }
        return uuids.contains(cluster.getUuid())
                ? Liveness.PRESENT : Liveness.GONE;
    }

    /**
     * DTOs without a uuid are ignored. A null cluster list gives an empty set, so every looked-up
     * cluster of that zone then counts as GONE.
     */
    private Set<String> liveClusterUuids(
            VmeService service, Long zoneId) throws VmeDiscoveryServiceException {
        try {
            Set<String> live = new HashSet<String>();
            List<ClusterDto> clusters = service.listClusters(zoneId).getClusters();
            if (null != clusters) {
                for (ClusterDto dto : clusters) {
                    if (null != dto.getUuid()) {
                        live.add(dto.getUuid());
                    }
                }
            }
            return live;
        } catch (Throwable t) {
            failIfManagerUnreachable(t);
            // undecidable: keep existing resource(s)
            return null;
        }
    }

    /**
     * Same shape as cloudLiveness: no server id gives UNKNOWN, a null server or a 404 gives GONE,
     * and other errors give UNKNOWN.
     */
    private Liveness hostLiveness(VmeService service, VmeHost host) throws VmeDiscoveryServiceException {
        if (null == host.getServerId()) {
            return Liveness.UNKNOWN;
        }
        try {
            return null != service.getServer(host.getServerId()) ? Liveness.PRESENT : Liveness.GONE;
        } catch (Throwable t) {
            failIfManagerUnreachable(t);
            return notFound(t) ? Liveness.GONE : Liveness.UNKNOWN;
        }
    }

    /**
     * A null group list gives an empty set, so every stale group is then marked; null is returned
     * only when the call itself fails.
     */
    private Set<String> liveGroupUuids(VmeService service) throws VmeDiscoveryServiceException {
        try {
            Set<String> uuids = new HashSet<String>();
            List<GroupDto> groups = service.listGroups().getGroups();
            if (null != groups) {
                for (GroupDto group : groups) {
                    if (null != group.getUuid()) {
                        uuids.add(group.getUuid());
                    }
                }
            }
            return uuids;
        } catch (Throwable t) {
            failIfManagerUnreachable(t);
            // undecidable: keep existing item(s)
            return null;
        }
    }

    /**
     * The rethrown exception passes through run's catch, so marks saved earlier in the run share
     * the transaction that is set to roll back.
     */
    private static void failIfManagerUnreachable(Throwable t) throws VmeDiscoveryServiceException {
        if (VmeUtils.isManagerUnreachable(t)) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * The root cause is examined, so a 404 wrapped in other exceptions still counts as not found.
     */
    private boolean notFound(Throwable t) {
        Throwable cause = Utils.getRootCause(t);
        return cause instanceof HttpException && ((HttpException) cause).getResponseCode() == 404;
    }
}
