/*
 * Runs read-only lookups on backup repositories through the injected Hibernate session factory,
 * using HQL against mapped entities rather than table names. Each method works on the current
 * session and shares no state with the others. Most queries are marked read-only and
 * non-cacheable, so loaded entities are not tracked for dirty checking and results skip the query
 * cache. An empty result becomes null or an empty list, depending on the method.
 */
package com.company.product.services.backup.repository.dao;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BackupRepositoryDao {

    /**
     * getCurrentSession needs a session bound to the current context, so each method must be
     * called inside one or Hibernate throws.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Member ids of the federated repository, copied into a new ArrayList so the caller gets a
     * mutable list. With no members, or a null id that matches no row under SQL equality, the list
     * is empty.
     */
    public List<Long> getFederatedRepositoryMemberIds(Long federatedRepositoryId) {
        return new ArrayList<>(sessionFactory.getCurrentSession()
            .createQuery("SELECT br.id FROM BackupRepository br WHERE br.federatedRepositoryId = :parentId", Long.class)
            .setParameter("parentId", federatedRepositoryId)
            .setReadOnly(true)
            .setCacheable(false)
            .list());
    }

    /**
     * There is no ORDER BY, so if several repositories share the vid, setMaxResults(1) returns any
     * one of them.
     */
    public Long getIdByMasterTenantVid(String masterTenantVid) {
        List<Long> ids = sessionFactory.getCurrentSession()
            .createQuery("SELECT br.id FROM BackupRepository br WHERE br.masterTenantVid = :masterTenantVid", Long.class)
            .setParameter("masterTenantVid", masterTenantVid)
            .setReadOnly(true)
            .setCacheable(false)
            .setMaxResults(1)
            .list();
        return ids.isEmpty() ? null : ids.getFirst();
    }

    /**
     * The query is untyped, so the element type is unchecked. The result is null both when no
     * repository has this id and when its stored type is null.
     */
    public BackupRepository.DATA_STORAGE_TYPE getBackupRepositoryDataStorageType(Long backupRepositoryId) {
        Query<BackupRepository.DATA_STORAGE_TYPE> query = sessionFactory.getCurrentSession()
            .createQuery("SELECT dataStorageType FROM BackupRepository WHERE id = :id")
            .setParameter("id", backupRepositoryId);
        List<BackupRepository.DATA_STORAGE_TYPE> result = query.list();
        return result != null && !result.isEmpty() ? result.iterator().next() : null;
    }

    /**
     * Each array is [id, name] for a repository whose import still awaits approval. An empty list
     * is returned instead of null.
     */
    public List<Object[]> getImportApprovalPendingIdsAndNames() {
        String hql = "SELECT br.id, br.name FROM BackupRepository br WHERE br.stateInfo.importApprovalPending = true";
        Query<Object[]> query = sessionFactory.getCurrentSession()
            .createQuery(hql)
            .setReadOnly(true)
            .setCacheable(false);
        List<Object[]> list = query.list();
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Counts the given savepoints per owning repository, sorts by count descending and keeps one
     * row. For example, savepoints 1 and 2 in repository A and 3 in repository B give A count 2
     * and B count 1, so A's transporter host is returned. The order between tied counts is not
     * fixed, and null means no savepoint matched.
     */
    public String getTransporterHostOfBackupRepositoryWithMostSavepointInList(List<Long> savepointIds) {
        String sql = "SELECT trans.host, COUNT(sp.id) AS savepoint_count " +
            "FROM Savepoint sp " +
            "JOIN BackupObject bo ON bo.id = sp.backupObjectSavepointId " +
            "JOIN BackupRepository br ON br.id = bo.repository.id " +
            "JOIN TransporterHost trans ON trans.id = br.transporterHost.id " +
            "Where sp.id IN (:savepointIds) " +
            "GROUP BY br.id " +
            "ORDER BY savepoint_count DESC";
        org.hibernate.Query query = sessionFactory.getCurrentSession()
            .createQuery(sql)
            .setParameter("savepointIds", savepointIds)
            .setMaxResults(1)
            .setReadOnly(true)
            .setCacheable(false);
        List<Object[]> list = query.list();
        // Column 0 is the host, and column 1 is only used for ordering.
        return list.isEmpty() ? null : (String) list.get(0)[0];
    }

    /**
     * Repositories that have a uuid and at least one savepoint whose ransomware scan status is in
     * the bound list. The subquery's GROUP BY yields each repository id once.
     */
    public List<BackupRepository> getBackupRepositoriesForThreat() {
        String hql = "from BackupRepository br where br.id in (" +
            "    select bo.repository.id " +
            "                from BackupObject as bo " +
            "                        join Savepoint as sp ON (bo.id = sp.backupObjectSavepointId) " +
            "                        join SavepointRansomwareScan as srs ON (srs.savepoint.id = sp.id) " +
            "                        where bo.repository.id IS NOT NULL " +
            "                        AND srs.scanStatus IN (:types) " +
            "                        group by bo.repository.id) " +
            " and br.uuid IS NOT NULL ";

        // Only INFECTED is bound to :types, so adding statuses here widens which repositories
        // count as threatened.
        List<SavepointRansomwareScan.SCAN_STATUS> ransomwareScanStatuses = new ArrayList<>();
        ransomwareScanStatuses.add(SavepointRansomwareScan.SCAN_STATUS.INFECTED);
        org.hibernate.Query query = sessionFactory.getCurrentSession()
            .createQuery(hql)
            .setParameterList("types", ransomwareScanStatuses);
        return query.list();
    }

}
