/*
 * Reads and writes VME discovery data through the Hibernate session bound to the current context,
 * so every query method must run where such a session exists, typically inside a transaction.
 * Entities form a tree of discovery item, cloud, cluster, host and VM. Storages hang under
 * clusters, networks under clouds, and groups under discovery items. Lookups are scoped by a
 * parent ID plus a UUID, and list queries reach the discovery item by walking that path.
 * Single-result lookups go through first, which turns an empty result into null. Two bulk helpers
 * load identified VMs with their child collections and stamp update times in chunks.
 */
package com.company.product.hypervisors.vme.discovery.core.dao;

import com.company.product.PlatformConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStateInfo;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.core.model.Hierarchical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VmeDiscoveryDao {

    /**
     * Size of chunk in bulk "update ... in" statements.
     */
    private static final int STAMP_CHUNK = 1_000;

    /**
     * Injected by Spring. The DAO keeps no session of its own and asks this factory for the
     * current one on each call.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Counts items whose change status differs from CREATE_PENDING. Under SQL comparison rules,
     * rows with a null change status are not counted either. The query is read-only and cacheable,
     * so a repeat call may be answered from the query cache when that cache is enabled.
     */
    public long getDiscoveredItemCount() {
        List<Long> result = sessionFactory.getCurrentSession()
                .createQuery(
                        "SELECT COUNT(*) FROM VmeDiscoveryItem di WHERE "
                                + "di.stateInfo.changeStatus != :changeStatus",
                        Long.class)
                .setParameter("changeStatus", VmeStateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true).setCacheable(true).list();
        // A COUNT query yields one row, so the empty check only maps a missing result to 0.
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * The statuses come from VmeStateInfo.STATUS.getIntermediateStates() and are bound as a list
     * parameter, so the IN clause expands to one placeholder per value.
     */
    public List<VmeDiscoveryItem> getInIntermediateStatuses() {
        return sessionFactory.getCurrentSession()
                .createQuery(
                        "SELECT di FROM VmeDiscoveryItem di WHERE di.stateInfo.status IN (:statuses)",
                        VmeDiscoveryItem.class)
                .setParameterList("statuses", VmeStateInfo.STATUS.getIntermediateStates())
                .list();
    }

    /**
     * The UUID is matched only within one cluster, so the same UUID under another cluster is a
     * different row. The method returns null when nothing matches. With several matches it returns
     * whichever row the database lists first, since there is no ORDER BY.
     */
    public VmeStorage findStorage(Long clusterId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeStorage s WHERE s.cluster.id = :clusterId AND s.uuid = :uuid",
                VmeStorage.class)
                .setParameter("clusterId", clusterId)
                .setParameter("uuid", uuid)
                .list());
    }

    /**
     * Same pattern as findStorage, with the scope set by a cloud.
     */
    public VmeNetwork findNetwork(Long cloudId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeNetwork n WHERE n.cloud.id = :cloudId AND n.uuid = :uuid",
                VmeNetwork.class)
                .setParameter("cloudId", cloudId)
                .setParameter("uuid", uuid)
                .list());
    }

    /**
     * Same pattern, with the scope set by a discovery item.
     */
    public VmeGroup findGroup(Long discoveryItemId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeGroup g WHERE g.discoveryItem.id = :diId AND g.uuid = :uuid",
                VmeGroup.class)
                .setParameter("diId", discoveryItemId)
                .setParameter("uuid", uuid)
                .list());
    }

    public VmeCloud findCloud(Long discoveryItemId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeCloud c WHERE c.discoveryItem.id = :diId AND c.uuid = :uuid",
                VmeCloud.class)
                .setParameter("diId", discoveryItemId)
                .setParameter("uuid", uuid)
                .list());
    }

    public VmeCluster findCluster(Long cloudId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeCluster cl WHERE cl.cloud.id = :cloudId AND cl.uuid = :uuid",
                VmeCluster.class)
                .setParameter("cloudId", cloudId)
                .setParameter("uuid", uuid)
                .list());
    }

    public VmeHost findHost(Long clusterId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeHost h WHERE h.cluster.id = :clusterId AND h.uuid = :uuid",
                VmeHost.class)
                .setParameter("clusterId", clusterId)
                .setParameter("uuid", uuid)
                .list());
    }

    /**
     * Matches only within one host, so a VM now listed under another host is not found here.
     * findVmByCluster widens the scope to every host of a cluster.
     */
    public VmeVirtualMachine findVm(Long hostId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeVirtualMachine vm WHERE vm.host.id = :hostId AND vm.uuid = :uuid",
                VmeVirtualMachine.class)
                .setParameter("hostId", hostId)
                .setParameter("uuid", uuid)
                .list());
    }

    public VmeVirtualMachine findVmByCluster(Long clusterId, String uuid) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeVirtualMachine vm WHERE vm.host.cluster.id = :clusterId AND vm.uuid = :uuid",
                VmeVirtualMachine.class)
                .setParameter("clusterId", clusterId)
                .setParameter("uuid", uuid)
                .list());
    }

    /**
     * Walks host, cluster and cloud through implicit joins, which are inner joins, so a VM without
     * a host never matches. The key here is the server ID rather than the UUID.
     */
    public VmeVirtualMachine findVmByCloudAndServerId(Long cloudId, Long serverId) {
        return first(sessionFactory.getCurrentSession().createQuery(
                "FROM VmeVirtualMachine vm WHERE vm.host.cluster.cloud.id = :cloudId "
                        + "AND vm.serverId = :serverId",
                VmeVirtualMachine.class)
                .setParameter("cloudId", cloudId)
                .setParameter("serverId", serverId)
                .list());
    }


    /**
     * Find VMs which have given VM ID and no (null) server ID, excluding NOT_FOUND ones,
     * ordered by ID.
     *
     * @param cloudId the ID of VME Cloud
     * @param vmId    the VM ID
     * @return the list of matching VMs (can be empty)
     */
    public List<VmeVirtualMachine> findVmsWithoutServerId(Long cloudId, Long vmId) {
        // The ORDER BY makes the result stable, so the first element is always the lowest entity
        // ID. Rows whose condition is null also drop out, since <> against null is never true in
        // SQL.
        return sessionFactory.getCurrentSession()
                .createQuery("FROM VmeVirtualMachine vm "
                                + "WHERE vm.host.cluster.cloud.id = :cloudId "
                                + "AND vm.vmId = :vmId "
                                + "AND vm.serverId IS NULL "
                                + "AND vm.condition <> :notFound "
                                + "ORDER BY vm.id",
                        VmeVirtualMachine.class)
                .setParameter("cloudId", cloudId)
                .setParameter("vmId", vmId)
                .setParameter("notFound", Hierarchical.CONDITION.NOT_FOUND)
                .list();
    }

    /**
     * Count VMs with given cloud ID which have no server ID. NOT_FOUND ones are not counted.
     *
     * @param cloudId the ID of VME Cloud
     * @return the count of VMs without server ID (can be 0)
     */
    public long countVmsWithoutServerId(Long cloudId) {
        // first reads the single count row, and the null check below covers an empty result.
        Long count = first(sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(vm) FROM VmeVirtualMachine vm "
                                + "WHERE vm.host.cluster.cloud.id = :cloudId "
                                + "AND vm.serverId IS NULL "
                                + "AND vm.condition <> :notFound",
                        Long.class)
                .setParameter("cloudId", cloudId)
                .setParameter("notFound", Hierarchical.CONDITION.NOT_FOUND)
                .list());
        return count == null ? 0 : count;
    }

    /**
     * Lists non-null VM IDs for the given VME cloud.
     *
     * @param cloudId id of the cloud
     * @return List of VM IDs
     */
    public List<Long> listVmIdsByCloud(Long cloudId) {
        // No DISTINCT is applied, so a VM ID held by several rows appears once per row. The
        // implicit path joins leave out VMs with no host.
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT vm.vmId FROM VmeVirtualMachine vm "
                                + "WHERE vm.host.cluster.cloud.id = :cloudId "
                                + "AND vm.vmId IS NOT NULL",
                        Long.class)
                .setParameter("cloudId", cloudId)
                .list();
    }

    public List<VmeCloud> listClouds(Long discoveryItemId) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM VmeCloud c WHERE c.discoveryItem.id = :diId",
                        VmeCloud.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    /**
     * Clusters, hosts, VMs and storages reach the discovery item through the cloud chain, so each
     * of these lists covers every cloud of the item.
     */
    public List<VmeCluster> listClusters(Long discoveryItemId) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM VmeCluster cl WHERE cl.cloud.discoveryItem.id = :diId",
                        VmeCluster.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    public List<VmeHost> listHosts(Long discoveryItemId) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM VmeHost h WHERE h.cluster.cloud.discoveryItem.id = :diId",
                        VmeHost.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    public List<VmeVirtualMachine> listVms(Long discoveryItemId) {
        return sessionFactory.getCurrentSession().createQuery(
                "FROM VmeVirtualMachine vm WHERE vm.host.cluster.cloud.discoveryItem.id = :diId",
                VmeVirtualMachine.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    public List<VmeStorage> listStorages(Long discoveryItemId) {
        return sessionFactory.getCurrentSession().createQuery(
                "FROM VmeStorage s WHERE s.cluster.cloud.discoveryItem.id = :diId",
                VmeStorage.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    public List<VmeNetwork> listNetworks(Long discoveryItemId) {
        return sessionFactory.getCurrentSession().createQuery(
                "FROM VmeNetwork n WHERE n.cloud.discoveryItem.id = :diId",
                VmeNetwork.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    public List<VmeGroup> listGroups(Long discoveryItemId) {
        return sessionFactory.getCurrentSession().createQuery(
                "FROM VmeGroup g WHERE g.discoveryItem.id = :diId",
                VmeGroup.class)
                .setParameter("diId", discoveryItemId)
                .list();
    }

    public List<VmeCluster> listClustersByCloud(Long cloudId) {
        return sessionFactory.getCurrentSession().createQuery(
                "FROM VmeCluster cl WHERE cl.cloud.id = :cloudId",
                VmeCluster.class)
                .setParameter("cloudId", cloudId)
                .list();
    }

    public List<VmeHost> listHostsByCluster(Long clusterId) {
        return sessionFactory.getCurrentSession().createQuery(
                "FROM VmeHost h WHERE h.cluster.id = :clusterId",
                VmeHost.class)
                .setParameter("clusterId", clusterId)
                .list();
    }

    public List<VmeVirtualMachine> listVmsByHost(Long hostId) {
        return sessionFactory.getCurrentSession().createQuery(
                "FROM VmeVirtualMachine vm WHERE vm.host.id = :hostId",
                VmeVirtualMachine.class)
                .setParameter("hostId", hostId)
                .list();
    }

    public List<VmeStorage> listStoragesByCluster(Long clusterId) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM VmeStorage s WHERE s.cluster.id = :clusterId",
                        VmeStorage.class)
                .setParameter("clusterId", clusterId)
                .list();
    }

    /**
     * The inner join through the hosts association keeps only storages linked to the given host.
     * listNetworksByHost uses the same shape for networks.
     */
    public List<VmeStorage> listStoragesByHost(Long hostId) {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT s FROM VmeStorage s JOIN s.hosts h "
                                + "WHERE h.id = :hostId",
                        VmeStorage.class)
                .setParameter("hostId", hostId)
                .list();
    }

    public List<VmeNetwork> listNetworksByCloud(Long cloudId) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM VmeNetwork n WHERE n.cloud.id = :cloudId",
                        VmeNetwork.class)
                .setParameter("cloudId", cloudId)
                .list();
    }

    public List<VmeNetwork> listNetworksByHost(Long hostId) {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT n FROM VmeNetwork n JOIN n.hosts h "
                                + "WHERE h.id = :hostId",
                        VmeNetwork.class)
                .setParameter("hostId", hostId)
                .list();
    }

    /**
     * Finds other discovery items that point at the same host and port, leaving out the item with
     * ID diId so an item is not matched against itself. Equality with null never holds in SQL, so
     * a null host, port or diId yields an empty list.
     */
    public List<VmeDiscoveryItem> findOthersByHostAndPort(Long diId, String host, Integer port) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM VmeDiscoveryItem di "
                                + "WHERE di.host = :host AND di.port = :port AND di.id <> :diId",
                        VmeDiscoveryItem.class)
                .setParameter("host", host)
                .setParameter("port", port)
                .setParameter("diId", diId)
                .list();
    }

    /**
     * Returns a new mutable list for null or empty input without querying, which also avoids
     * binding an empty IN list. Matching spans all discovery items and is not scoped to one.
     */
    public List<VmeCloud> findCloudsByUuids(List<String> uuids) {
        return uuids == null || uuids.isEmpty() ? new ArrayList<>() :
                sessionFactory.getCurrentSession()
                        .createQuery("FROM VmeCloud c WHERE c.uuid IN (:uuids)",
                                VmeCloud.class)
                        .setParameterList("uuids", uuids)
                        .list();
    }

    /**
     * Schedules deletion in the current session. The SQL DELETE is issued when the session
     * flushes, not at this call.
     */
    public void remove(Object entity) {
        sessionFactory.getCurrentSession().remove(entity);
    }

    /**
     * Returns the first row, or null for an empty list.
     */
    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Loads identified VMs ({@code serverId IS NOT NULL}) of the given VME Cloud in three queries:
     * <ol>
     *   <li>VMs + host + cluster + virtual disks;</li>
     *   <li>virtual NICs;</li>
     *   <li>IP addresses.</li>
     * </ol>
     *
     * @param cloudId the ID of VME Cloud
     * @return identified VMs with their children loaded (can be empty)
     */
    public List<VmeVirtualMachine> listIdentifiedVmsWithChildren(Long cloudId) {
        Session session = sessionFactory.getCurrentSession();

        // Host and cluster use inner fetch joins, so VMs without a host are not returned. Disks
        // use a left join, so VMs with no disks are kept. DISTINCT folds the row-per-disk
        // duplicates: a VM with 3 disks yields 3 rows but one entity in the list. The filter uses
        // the cloudId column directly, not the host path used elsewhere.
        List<VmeVirtualMachine> vms = session.createQuery(
                        "SELECT DISTINCT vm FROM VmeVirtualMachine vm "
                                + "JOIN FETCH vm.host h JOIN FETCH h.cluster "
                                + "LEFT JOIN FETCH vm.virtualDisks "
                                + "WHERE vm.cloudId = :cloudId AND vm.serverId IS NOT NULL",
                        VmeVirtualMachine.class)
                .setParameter("cloudId", cloudId)
                .list();

        // With no VMs loaded, the two follow-up queries would have nothing to initialize, so they
        // are skipped.
        if (vms.isEmpty()) {
            return vms;
        }
        // results are discarded: these queries only initialize the collections of the VMs already in the session
        session.createQuery("SELECT DISTINCT vm FROM VmeVirtualMachine vm "
                        + "LEFT JOIN FETCH vm.virtualNics "
                        + "WHERE vm.cloudId = :cloudId AND vm.serverId IS NOT NULL",
                        VmeVirtualMachine.class)
                .setParameter("cloudId", cloudId)
                .list();
        // Each collection gets its own query because fetch-joining disks, NICs and addresses
        // together returns one row per combination. For example, 2 disks × 3 NICs × 2 addresses
        // would give 12 rows for a single VM.
        session.createQuery("SELECT DISTINCT vm FROM VmeVirtualMachine vm "
                        + "LEFT JOIN FETCH vm.ipAddress "
                        + "WHERE vm.cloudId = :cloudId AND vm.serverId IS NOT NULL",
                        VmeVirtualMachine.class)
                .setParameter("cloudId", cloudId)
                .list();

        // These are the same instances loaded by the first query. Through the session they now
        // have their NIC and address collections filled in.
        return vms;
    }

    /**
     * Bulk-updates {@code updated} of VMs by server ID, batching DB requests with
     * {@link #STAMP_CHUNK} elements at a time.
     *
     * @param cloudId   the ID of VME Cloud (condition filter)
     * @param serverIds collection of server IDs of VMs
     * @param updated   timestamp to set as the update time
     * @return the number of updated hibernate model records
     */
    public int stampUpdatedByServerIds(Long cloudId, Collection<Long> serverIds,
                                       DateTime updated) {
        int total = 0;
        // Copies the input into a list so it can be cut with subList whatever the collection type.
        // The copy also fixes the order used for chunking.
        List<Long> ids = new ArrayList<>(serverIds);
        // Steps by STAMP_CHUNK: 2,500 IDs give chunks 0-999, 1000-1999 and 2000-2499, so three
        // UPDATE statements run. An empty collection runs no statement and returns 0.
        for (int from = 0; from < ids.size(); from += STAMP_CHUNK) {
            List<Long> chunk = ids.subList(from, Math.min(from + STAMP_CHUNK, ids.size()));
            // The bulk HQL update goes straight to the database, so VM entities already loaded in
            // this session keep their old updated value in memory. The DateTime is bound through
            // the custom type named by PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS. A server
            // ID repeated in two chunks updates its row again and is counted each time.
            total += sessionFactory.getCurrentSession()
                    .createQuery("UPDATE VmeVirtualMachine SET updated = :updated "
                            + "WHERE cloudId = :cloudId AND serverId IN (:serverIds)")
                    .setParameter("updated", updated, sessionFactory.getTypeHelper()
                            .custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                    .setParameter("cloudId", cloudId)
                    .setParameterList("serverIds", chunk)
                    .executeUpdate();
        }
        // This is the sum of affected rows over all chunks. It can be lower than the number of IDs
        // when some IDs match no VM of the cloud.
        return total;
    }
}
