/*
 * Reads savepoints, their ransomware scans and their links to backup objects and repositories
 * through Hibernate, and never writes. Most per-item lookups take an item VID.
 * InventoryTypeService.fromVid splits it into a type name and a numeric id.
 * resolveSavepointColumnName then asks that type's SavepointProcessingIntegration which savepoint
 * column holds the id, and that column name is spliced into the query text. Every query runs on
 * the SessionFactory's current session, so callers need a session bound to their context. The
 * "latest" lookups sort by creation time, keep one row and return null when nothing matches, while
 * the batch lookups return maps keyed by savepoint id.
 */
package com.company.product.services.savepoint.core.dao;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.savepoint.core.dto.ConsumedSavepointInfo;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SavepointDao
{
    /**
     * Each method calls getCurrentSession() on this factory, so it joins the caller's session
     * rather than opening its own.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Only resolveSavepointColumnName uses this, to find the integration that maps an item's type
     * to a savepoint column.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * getSavePointPageIndex sorts by this column when the filter has no sort, and also passes it
     * as the fallback to the sort-column validation.
     */
    private static final String DEFAULT_SORT_COLUMN = "created";

    /**
     * Returns, per savepoint id that has at least one scan, the compact status list built by
     * ScanHistorySummary; ids with no scans are left out of the map, and a null collection fails
     * at isEmpty().
     */
    public Map<Long, List<SavepointRansomwareScan.SCAN_STATUS>> getScanStatusSummaries(final Collection<Long> savepointIds)
    {
        final Map<Long, ScanHistorySummary> summaries = new HashMap<>();
        // Returns before querying, so an empty IN list never reaches Hibernate or the database.
        if (savepointIds.isEmpty())
        {
            return new HashMap<>();
        }
        // Rows stream through a forward-only cursor in batches of 1000 instead of being loaded at
        // once, and try-with-resources closes the cursor. The ascending order matters because
        // ScanHistorySummary treats whatever status it receives last as the newest one.
        try (ScrollableResults rows = this.sessionFactory.getCurrentSession().createQuery(
                "SELECT scan.savepoint.id, scan.scanStatus " +
                "FROM SavepointRansomwareScan scan " +
                "WHERE scan.savepoint.id IN (:ids) " +
                // Tie-break on id so scans with the same creation time keep a stable order.
                "ORDER BY scan.created ASC, scan.id ASC", Object[].class)
                .setParameterList("ids", savepointIds)
                .setReadOnly(true)
                .setFetchSize(1000)
                .scroll(ScrollMode.FORWARD_ONLY))
        {
            while (rows.next())
            {
                // Column 0 is the savepoint id and column 1 the status; the first row for an id
                // creates its summary, and later rows for that id feed the same one.
                summaries.computeIfAbsent((Long) rows.get(0), ignored -> new ScanHistorySummary())
                        .accept((SavepointRansomwareScan.SCAN_STATUS) rows.get(1));
            }
        }
        final Map<Long, List<SavepointRansomwareScan.SCAN_STATUS>> result = new HashMap<>();
        // Turns each accumulated summary into its final list, keeping the savepoint id as the key.
        summaries.forEach((id, summary) -> result.put(id, summary.statuses()));
        return result;
    }

    // Collapses a savepoint's scan history into INFECTED/CLEAN markers followed by the last status.
    private static class ScanHistorySummary
    {
        /**
         * Becomes true at the first INFECTED status and is never reset.
         */
        private boolean infected;
        /**
         * True when a CLEAN came after the most recent INFECTED, and reset by each new INFECTED. A
         * CLEAN before any infection also sets it, but statuses() reads it only when infected is
         * true.
         */
        private boolean cleanAfterInfected;
        /**
         * Status of the last scan passed to accept; it is null if that row's status was null.
         */
        private SavepointRansomwareScan.SCAN_STATUS last;

        /**
         * Must be fed in chronological order. For example, INFECTED, CLEAN, INFECTED ends with
         * infected true, cleanAfterInfected false and last INFECTED.
         */
        void accept(final SavepointRansomwareScan.SCAN_STATUS status)
        {
            this.last = status;
            if (status == SavepointRansomwareScan.SCAN_STATUS.INFECTED)
            {
                this.infected = true;
                this.cleanAfterInfected = false;
            }
            else if (status == SavepointRansomwareScan.SCAN_STATUS.CLEAN)
            {
                this.cleanAfterInfected = true;
            }
        }

        /**
         * Builds at most three entries, and the last status is always appended, even when it
         * repeats a marker. A lone CLEAN gives [CLEAN], a lone INFECTED gives [INFECTED,
         * INFECTED], and INFECTED then CLEAN gives [INFECTED, CLEAN, CLEAN].
         */
        List<SavepointRansomwareScan.SCAN_STATUS> statuses()
        {
            final List<SavepointRansomwareScan.SCAN_STATUS> result = new ArrayList<>(3);
            if (this.infected)
            {
                result.add(SavepointRansomwareScan.SCAN_STATUS.INFECTED);
                if (this.cleanAfterInfected)
                {
                    result.add(SavepointRansomwareScan.SCAN_STATUS.CLEAN);
                }
            }
            result.add(this.last);
            return result;
        }
    }

    /**
     * Maps each found savepoint id to its backupObjectSavepointId, a value that may be null. Ids
     * with no matching row are absent, and the whole result is loaded with list() rather than
     * scrolled.
     */
    public Map<Long, Long> getBackupObjectIds(final Collection<Long> savepointIds)
    {
        final Map<Long, Long> result = new HashMap<>();
        // Skips the query for an empty collection, so no empty IN list is sent.
        if (savepointIds.isEmpty())
        {
            return result;
        }
        for (Object[] row : this.sessionFactory.getCurrentSession().createQuery(
                "SELECT sp.id, sp.backupObjectSavepointId FROM Savepoint sp WHERE sp.id IN (:ids)", Object[].class)
                .setParameterList("ids", savepointIds)
                .setReadOnly(true)
                .list())
        {
            result.put((Long) row[0], (Long) row[1]);
        }
        return result;
    }

    /**
     * One row of a backup object's savepoint chain, with the fields needed to walk the chain
     * without loading full Savepoint entities.
     */
    public record SavepointChainInfo(Long id, Long backupObjectId, DateTime created, Savepoint.TYPE type,
                                     Savepoint.CHECK_STATE checkState, Savepoint.REMOVAL_STATE removalState,
                                     Long actualRepositoryId)
    {
    }

    /**
     * Returns every savepoint of the backup object in ascending id order, whatever its check or
     * removal state, and an empty list when there are none. A null id matches nothing, because "=
     * NULL" is never true in SQL.
     */
    public List<SavepointChainInfo> getSavepointChainInfo(final Long backupObjectId)
    {
        final List<SavepointChainInfo> result = new ArrayList<>();
        try (ScrollableResults rows = this.sessionFactory.getCurrentSession().createQuery(
                "SELECT sp.id, sp.created, sp.type, sp.checkState, sp.removalState, sp.actualRepositoryId " +
                "FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId " +
                "ORDER BY sp.id ASC", Object[].class)
                .setParameter("boId", backupObjectId)
                .setReadOnly(true)
                .setFetchSize(1000)
                .scroll(ScrollMode.FORWARD_ONLY))
        {
            while (rows.next())
            {
                // Indexes follow the SELECT list. backupObjectId comes from the argument instead
                // of a column because every row matched it.
                result.add(new SavepointChainInfo(
                        (Long) rows.get(0), backupObjectId, (DateTime) rows.get(1), (Savepoint.TYPE) rows.get(2),
                        (Savepoint.CHECK_STATE) rows.get(3), (Savepoint.REMOVAL_STATE) rows.get(4),
                        (Long) rows.get(5)));
            }
        }
        return result;
    }

    /**
     * Returns the newest savepoint of the item whose check state is not one of the
     * federated-repository invalid states, or null when none qualifies.
     */
    public Savepoint getLatestSavepoint(final String itemVid)
    {
        // getOne() is the type name that selects the column, and getTwo() is the numeric id bound
        // to :id.
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        // The column name is concatenated into the HQL rather than bound, so only the name the
        // integration returns for this type ever reaches the query text.
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final Query query = this.sessionFactory
                .getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.checkState NOT IN (:checkStates) ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns a size in KB for the item's newest savepoint, with no check-state filter. It prefers
     * the non-zero sum of the savepoint's disk capacities, otherwise it uses a positive fullSize
     * divided by 1024, and otherwise it returns NO_DATA.
     */
    public SavepointSizeInfo getLatestSavepointSizeInfo(final String itemVid)
    {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final NativeQuery<Object[]> query = this.sessionFactory
                .getCurrentSession()
                .createNativeQuery("SELECT id, fullSize FROM Savepoints sp WHERE sp." + columnName + " = :id ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        // setMaxResults(1) together with the descending created order leaves at most the newest
        // savepoint.
        final List<Object[]> list = query.list();
        final Object[] result = list.isEmpty() ? null : list.get(0);
        // Stays NO_DATA when there is no savepoint, its id is null, or neither source yields a
        // size.
        long sizeKb = CommonConstants.NO_DATA;
        if (result != null)
        {
            // Native results are read as Number, because the Java type of a numeric column depends
            // on the JDBC driver.
            final Long savepointId = result[0] == null ? null : ((Number) result[0]).longValue();
            final Long fullSize = result[1] == null ? null : ((Number) result[1]).longValue();
            if (savepointId != null)
            {
                // SUM over a savepoint that has no disk rows returns SQL NULL, which the next
                // lines turn into a null Long.
                final NativeQuery<BigDecimal> diskQuery = this.sessionFactory
                        .getCurrentSession()
                        .createNativeQuery("SELECT SUM(capacityInKb) FROM SavepointDisks sd WHERE sd.SavepointId = :id")
                        .setParameter("id", savepointId)
                        .setReadOnly(true)
                        .setCacheable(true);
                final List<BigDecimal> diskList = diskQuery.list();
                final Long diskCapacityKbSum = diskList.isEmpty() || diskList.get(0) == null ? null : diskList.get(0).longValue();
                // Traced cases: a disk sum of 2048 gives 2048 whatever fullSize is; a sum of 0
                // with fullSize 10485760 gives 10240; a null sum with fullSize 0 keeps NO_DATA; a
                // sum of 0 with a null fullSize gives 0.
                if (((diskCapacityKbSum != null) && (diskCapacityKbSum != 0)) || (fullSize == null) || (fullSize <= 0))
                {
                    if (diskCapacityKbSum != null)
                    {
                        sizeKb = diskCapacityKbSum;
                    }
                }
                else
                {
                    // Integer division truncates, so 1536 becomes 1.
                    sizeKb = fullSize / 1024;
                }
            }
        }
        return new SavepointSizeInfo(sizeKb);
    }

    /**
     * Applies the same filter and ordering as getLatestSavepoint but fetches only the id, so no
     * entity is loaded.
     */
    public Long getLatestSavepointId(final String itemVid)
    {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final Query query = this.sessionFactory
                .getCurrentSession()
                .createQuery("SELECT id FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.checkState NOT IN (:checkStates) ORDER BY sp.created desc")
                .setParameter("id", vidInfo.getTwo())
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Long> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the raw fullSize of the item's newest savepoint, with no check-state filter, or null
     * when there is no savepoint or fullSize is null. It reads the same column that
     * getLatestSavepointSizeInfo divides by 1024.
     */
    public Long getFullSizeFromLatestSavepoint(final String itemVid)
    {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final NativeQuery<BigInteger> query = this.sessionFactory
                .getCurrentSession()
                .createNativeQuery("SELECT fullSize FROM Savepoints sp WHERE sp." + columnName + " = :id ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        final List<BigInteger> list = query.list();
        return list.isEmpty() || list.get(0) == null ? null : list.get(0).longValue();
    }

    /**
     * The caller supplies the column name, and it is concatenated into the HQL as given. The
     * method returns the newest savepoint whose column equals id and whose check state is in
     * checkStates, or null.
     */
    public Savepoint getLatestAvailableSavepointOfVmByStates(final Long id, final String columnName, final @N List<Savepoint.CHECK_STATE> checkStates)
    {
        final Query query = this.sessionFactory
                .getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.checkState in (:checkStates) order by sp.created desc")
                .setParameter("id", id)
                .setParameterList("checkStates", checkStates)
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    // Looks the savepoint up by UUID rather than by id.
    public Savepoint getSavepoint(final String itemVid, final String savepointUuid)
    {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        // The uuid must belong to a savepoint of this same item's column; there is no ordering or
        // row limit, and the first returned row, or null, is the result.
        final Query query = this.sessionFactory.getCurrentSession()
                        .createQuery("FROM Savepoint sp WHERE sp." + columnName +
                                " = :id AND sp.uuid = :uuid")
                        .setParameter("id", vidInfo.getTwo())
                        .setParameter("uuid", savepointUuid)
                        .setReadOnly(true)
                        .setCacheable(true);
        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Lists all of the item's savepoints newest first as ShortSavepointInfo, turning each
     * savepoint id into a SAVEPOINT VID; an item with none gives an empty list.
     */
    public List<ShortSavepointInfo> getBasicSavepointInfo(final String itemVid)
    {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT id, name, uuid, hwVersion, hwUuid, created FROM Savepoint sp WHERE sp." + columnName +
                             " = :id ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setResultTransformer(new ResultTransformer() {
                    // Tuple order is id, name, uuid, hwVersion, hwUuid, created; hwVersion may be
                    // null and is passed on as null.
                    public Object transformTuple(final Object[] tuple, final String[] aliases)
                    {
                        return new ShortSavepointInfo(InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, ((Number) tuple[0]).longValue()), (String) tuple[1],
                                (String) tuple[2], tuple[3] != null ? ((Number) tuple[3]).longValue() : null, (String) tuple[4],
                                (DateTime) tuple[5]);
                    }

                    // Returns the list unchanged, so the result holds the objects built per row.
                    public List transformList(final List collection)
                    {
                        return collection;
                    }
                })
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    /**
     * Covers only savepoints attached to a backup object and created within start and finish, both
     * ends included.
     */
    public List<ConsumedSavepointInfo> getBackupObjectSavepointConsumedInfo(DateTime start, DateTime finish)
    {
        final Query query = this.sessionFactory.getCurrentSession().createQuery(
                "SELECT id, consumed, created FROM Savepoint WHERE backupObjectSavepointId IS NOT null " +
                        "AND created >= :start AND created <= :finish")
                .setParameter("start", start)
                .setParameter("finish", finish)
                .setResultTransformer(new ResultTransformer()
                {
                    @Override
                    public Object transformTuple(Object[] tuple, String[] aliases)
                    {
                        // A null consumed value is reported as 0.
                        return new ConsumedSavepointInfo(
                                ((Number) tuple[0]).longValue(),
                                tuple[1] == null ? 0 : ((Number) tuple[1]).longValue(),
                                (DateTime) tuple[2]
                        );
                    }

                    @Override
                    public List transformList(List collection)
                    {
                        return collection;
                    }
                })
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    /**
     * Returns full savepoints expiring at or before dateTime, so the bound is inclusive, that are
     * not REMOVED and not KEEP_FOREVER, oldest first.
     */
    public List<Savepoint> getExpiredSavepointsOlderThan(DateTime dateTime)
    {
        // A null protectedPolicy is allowed explicitly, because "<> :keepForever" alone is unknown
        // for NULL in SQL and would drop those rows.
        org.hibernate.Query query = this.sessionFactory.getCurrentSession().createQuery(
                " FROM Savepoint sp " +
                        "WHERE sp.expirationDate IS NOT NULL " +
                        "AND sp.expirationDate <= :expirationDate " +
                        "AND sp.removalState <> :removalState " +
                        "AND (sp.protectedPolicy IS NULL OR sp.protectedPolicy <> :keepForever) " +
                        "GROUP BY sp.id, sp.backupObjectSavepointId " +
                        "ORDER BY sp.created ASC "
        )
                .setParameter("expirationDate", dateTime, this.sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setParameter("removalState", Savepoint.REMOVAL_STATE.REMOVED)
                .setParameter("keepForever", Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }

    /**
     * Unlike getExpiredSavepointsOlderThan, the bound here is strict and NOT_FOUND savepoints are
     * excluded. For example, a savepoint expiring exactly at dateTime is returned there but not
     * here.
     */
    public List<Long> getExpiredSavepointIdsByRepository(Long repositoryId, DateTime dateTime)
    {
        // The subquery limits the result to savepoints whose backup object sits in the given
        // repository.
        org.hibernate.Query query = this.sessionFactory.getCurrentSession().createQuery(
                " SELECT sp.id " +
                "FROM Savepoint sp " +
                "WHERE sp.expirationDate IS NOT NULL " +
                "AND sp.expirationDate < :expirationDate " +
                "AND sp.removalState <> :removalState " +
                "AND sp.checkState <> :notFound " +
                "AND (sp.protectedPolicy IS NULL OR sp.protectedPolicy <> :keepForever) " +
                "AND sp.backupObjectSavepointId IN (SELECT bo.id FROM BackupObject bo WHERE bo.repository.id = :repositoryId) "
        )
                .setParameter("expirationDate", dateTime, this.sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setParameter("removalState", Savepoint.REMOVAL_STATE.REMOVED)
                .setParameter("notFound", Savepoint.CHECK_STATE.NOT_FOUND)
                .setParameter("keepForever", Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                .setParameter("repositoryId", repositoryId)
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }

    /**
     * Uses the same WHERE clause as getExpiredSavepointIdsByRepository, so for the same arguments
     * the count equals that list's size; the two clauses must change together.
     */
    public long countExpiredSavepointsByRepository(Long repositoryId, DateTime dateTime)
    {
        org.hibernate.Query query = this.sessionFactory.getCurrentSession().createQuery(
                " SELECT COUNT(sp.id) " +
                "FROM Savepoint sp " +
                "WHERE sp.expirationDate IS NOT NULL " +
                "AND sp.expirationDate < :expirationDate " +
                "AND sp.removalState <> :removalState " +
                "AND sp.checkState <> :notFound " +
                "AND (sp.protectedPolicy IS NULL OR sp.protectedPolicy <> :keepForever) " +
                "AND sp.backupObjectSavepointId IN (SELECT bo.id FROM BackupObject bo WHERE bo.repository.id = :repositoryId) "
        )
                .setParameter("expirationDate", dateTime, this.sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setParameter("removalState", Savepoint.REMOVAL_STATE.REMOVED)
                .setParameter("notFound", Savepoint.CHECK_STATE.NOT_FOUND)
                .setParameter("keepForever", Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                .setParameter("repositoryId", repositoryId)
                .setReadOnly(true)
                .setCacheable(false);

        final Long count = (Long) query.uniqueResult();
        // A null result is reported as 0.
        return count != null ? count : 0L;
    }

    /**
     * Returns the ids of every savepoint whose backup object is in the repository, with no state
     * filter, using an implicit join on backupObjectSavepointId.
     */
    public List<Long> getSavepointIdsByRepository(Long repositoryId)
    {
        org.hibernate.Query query = this.sessionFactory.getCurrentSession().createQuery(
                " SELECT sp.id " +
                "FROM Savepoint sp, BackupObject bo " +
                "WHERE sp.backupObjectSavepointId = bo.id " +
                "AND bo.repository.id = :repositoryId "
        )
                .setParameter("repositoryId", repositoryId)
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }

    // Returns the scan dates of the infected savepoints in the given repository.
    public List<DateTime> getInfectedScanDatesByRepository(Long repositoryId)
    {
        // Yields one date per INFECTED scan row, with no ordering or de-duplication, so a
        // savepoint found infected twice adds two dates.
        org.hibernate.Query query = this.sessionFactory.getCurrentSession().createQuery(
                " SELECT scan.created " +
                "FROM SavepointRansomwareScan scan, Savepoint sp, BackupObject bo " +
                "WHERE scan.savepoint.id = sp.id " +
                "AND sp.backupObjectSavepointId = bo.id " +
                "AND bo.repository.id = :repositoryId " +
                "AND scan.scanStatus = :scanStatus "
        )
                .setParameter("repositoryId", repositoryId)
                .setParameter("scanStatus", SavepointRansomwareScan.SCAN_STATUS.INFECTED)
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }

    /**
     * Returns the savepoint of the backup object created soonest after the given time, excluding
     * federated-repository invalid states, or null. For example, with savepoints at 09:00, 11:00
     * and 12:00 and created at 10:00, it returns the 11:00 one.
     */
    public Savepoint getPreviousSavepoint(final long boId, final DateTime created)
    {
        final Query query = this.sessionFactory
                .getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId AND sp.checkState NOT IN (:checkStates) AND sp.created > :created order by sp.created asc")
                .setParameter("boId", boId)
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setParameter("created", created, this.sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Adds an actualRepositoryId match to the one-repository-less overload above, which otherwise
     * applies the same rules.
     */
    public Savepoint getPreviousSavepoint(final long boId, final long actualRepositoryId, final DateTime created)
    {
        final Query query = this.sessionFactory
                .getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId AND sp.actualRepositoryId  = :actualRepositoryId AND sp.checkState NOT IN (:checkStates) AND sp.created > :created order by sp.created asc")
                .setParameter("boId", boId)
                .setParameter("actualRepositoryId", actualRepositoryId)
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setParameter("created", created, this.sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Turns the type name into its TypeInfo, picks the SavepointProcessingIntegration registered
     * under that type's hvType, and returns the column name that integration reports for this VID.
     */
    public String resolveSavepointColumnName(final String itemVid, final String typeName)
    {
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(typeName);
        @SuppressWarnings("unchecked")
        final SavepointProcessingIntegration integration = this.integrationLocatorService
                .getIntegrations(SavepointProcessingIntegration.class).get(typeInfo.getHvType());
        return integration.getSavepointColumnName(itemVid);
    }

    // Get latest valid and fully available savepoint
    public Savepoint getLatestAvailableSavepoint(final @N Long boId,
                                                 final @N List<Savepoint.CHECK_STATE> checkStates,
                                                 final @N Savepoint.REMOVAL_STATE removalState)
    {
        // Returns the newest savepoint of the backup object whose check state is in the list and
        // whose removal state matches, or null.
        final Query query = this.sessionFactory
                .getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId AND sp.checkState in (:checkStates) AND sp.removalState = :removalState order by sp.created desc")
                .setParameter("boId", boId)
                .setParameter("removalState", removalState)
                .setParameterList("checkStates", checkStates)
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    // Find savepoint page index
    public Integer getSavePointPageIndex(final @N Long savepointId, final Filter filter)
    {
        // The inner query is native SQL on the Savepoints table, and each filter appends one
        // predicate to it.
        final StringBuilder queryBuilder = new StringBuilder("select sp.id as id from Savepoints as sp ");
        final StringBuilder whereClausesBuider = new StringBuilder();
        final Map<String, Object> paramMap = new HashMap<>();

        // Each criterion adds one predicate; a name without a case below ends in
        // FeatureNotSupportedException.
        for (final FilterCriterion criterion : filter.getCriteria())
        {
            final Object fieldValue = criterion.getValue();
            final List<Object> fieldValues = criterion.getValues();
            final SavepointFilter filterName = SavepointFilter.getByValue(criterion.getName());

            switch (filterName)
            {
                case NAME:
                    // The first predicate opens with WHERE and every later one with AND; every
                    // case repeats this check.
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("lower(sp.name) like :name ");
                    // Matches substrings without regard to case, so "Db" is bound as "%db%". A
                    // second NAME criterion adds another predicate but overwrites the bound value,
                    // so both compare against the last one.
                    paramMap.put("name", "%" +  fieldValue.toString().toLowerCase() + "%");
                    break;
                case BO_ID:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.backupObjectSavepointId = :backupObjectSavepointId ");
                    // The criterion value is bound as given, with no conversion.
                    paramMap.put("backupObjectSavepointId", fieldValue);
                    break;
                case DATE:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    // Both ends are inclusive. fieldValues must hold two DateTime values, start
                    // then finish, and they are bound as epoch milliseconds.
                    whereClausesBuider.append("sp.created >= :start and sp.created <= :finish ");
                    paramMap.put("start", ((DateTime) fieldValues.get(0)).getMillis());
                    paramMap.put("finish", ((DateTime) fieldValues.get(1)).getMillis());
                    break;
                case AMIID:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    // All five VM-id cases bind the same :vmId name, so if two are present the
                    // later value replaces the earlier one in paramMap and both predicates use it.
                    whereClausesBuider.append("sp.amiId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                case VMWAREVMSAVEPOINTID:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.vmwareVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                case VCLOUDVMSAVEPOINTID:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.vcloudVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                case VCLOUDVAPPSAVEPOINTID:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.vcloudVappSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                case HYPERVVMSAVEPOINTID:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.hypervVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                case NUTANIXVMSAVEPOINTID:
                    if (whereClausesBuider.toString().isEmpty())
                    {
                        whereClausesBuider.append("WHERE ");
                    }
                    else
                    {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.nutanixVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                  case PROXMOXVMSAVEPOINTID:
                      if (whereClausesBuider.toString().isEmpty())
                      {
                          whereClausesBuider.append("WHERE ");
                      }
                      else
                      {
                          whereClausesBuider.append("AND ");
                      }
                      whereClausesBuider.append("sp.proxmoxVmSavepointId = :vmId ");
                      paramMap.put("vmId", fieldValue);
                      break;
                default:
                    throw new FeatureNotSupportedException("unsupported filter: " + filterName);
            }
        }

        if (! whereClausesBuider.toString().isEmpty())
        {
            queryBuilder.append(whereClausesBuider.toString());
        }

        // Only the first requested sort counts, and it is checked against SavepointFilter's
        // sortable map, with created as the fallback.
        final String requestedSort = filter.getSorts().isEmpty() ? DEFAULT_SORT_COLUMN : filter.getSorts().get(0);
        final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                SavepointFilter.getSortableMap(), requestedSort, DEFAULT_SORT_COLUMN);
        queryBuilder.append("order by sp.").append(safeSortColumn).append(" ");
        // An empty getSortsAsc() gives ascending order, and any entry gives descending.
        queryBuilder.append(filter.getSortsAsc().isEmpty() ? "asc " : "desc ");

        // The page index is the savepoint's 0-based place in the ordered, filtered id list divided
        // by filter.getCount(). The method returns null when the savepoint is not among the filtered
        // rows.
        final String sQuery = "select ((rn - 1) / :pageCount) from (select id, row_number() over () as rn from (" + queryBuilder +
                              ") as ordered) as ids where id = :savepointId";

        // row_number() over () has no ORDER BY of its own and numbers rows as the ordered subquery
        // yields them. Example: with a count of 20, rn 45 gives (45 - 1) / 20, and under integer
        // division rn 1 to 20 share 0, the first page.
        final NativeQuery nativeQuery = this.sessionFactory
                .getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameter("pageCount", filter.getCount())
                .setParameter("savepointId", savepointId);

        // Criterion parameters are bound after pageCount and savepointId; each name is bound once,
        // with the last value put.
        for (final Map.Entry<String, Object> map : paramMap.entrySet())
        {
            nativeQuery.setParameter(map.getKey(), map.getValue());
        }

        // Null means the savepoint is not among the filtered rows; any other result is narrowed to
        // an int.
        final Number result = (Number) nativeQuery.uniqueResult();
        return result != null ? result.intValue() : null;
    }

    /**
     * Returns every savepoint in the given removal state, oldest first.
     */
    public List<Savepoint> getSavepointsByRemovalState(Savepoint.REMOVAL_STATE removalState)
    {
        org.hibernate.Query query = this.sessionFactory.getCurrentSession().createQuery(
                " FROM Savepoint sp " +
                        "WHERE sp.removalState = :removalState  " +
                        "GROUP BY sp.id, sp.backupObjectSavepointId " +
                        "ORDER BY sp.created ASC "
        )
                .setParameter("removalState", removalState)
                .setReadOnly(true)
                .setCacheable(false);

        return query.list();
    }

    @Data
    public static class SavepointSizeInfo
    {
        /**
         * Either a size in KB or CommonConstants.NO_DATA when no size could be found.
         */
        private final long sizeKb;
    }
}
