/*
 * Reads ransomware scan results for the threat dashboard with native SQL through the current
 * Hibernate session, limited to the repository ids the caller passes in. getThreatList and
 * countThreats share createQuery, which builds one statement for both and records every named
 * parameter in a map that bindParameters then applies, so the list and the count use the same
 * filters. The statistic methods derive an effective status for each savepoint from its scan ids
 * and count savepoints by that status, and they also count savepoints that were never scanned.
 * Scan statuses, scan methods and hypervisor types are stored and compared as enum ordinals, so
 * the declaration order of each enum must match the stored values.
 */
package com.company.product.services.datasecurity.threat.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.threat.mining.call.GetThreatRequest;
import com.company.product.services.datasecurity.threat.mining.dto.ThreatBasicDto;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ThreatDataMiningDao {

    /**
     * Maps the sort names a request may carry to column expressions of the select query; each key
     * equals the alias of that column in HQL_QUERY_SELECT_TEMPLATE.
     */
    private static final Map<String, String> SORTABLE_COLUMN_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("id", "srs.id");
        map.put("sourceName", "sp.name");
        map.put("type", "srs.scanstatus");
        map.put("method", "srs.scanmethod");
        map.put("jobName", "bo.jobName");
        map.put("recoveryDate", "sp.created");
        map.put("detectionDate", "srs.created");
        map.put("savepointId", "sp.id");
        map.put("backupObjectId", "bo.id");
        map.put("backupRepositoryId", "repo.id");
        map.put("locationName", "lo.name");
        SORTABLE_COLUMN_MAP = map;
    }

    /**
     * Fallback passed to FilterUtils together with the map; it orders by scan creation time.
     */
    private static final String DEFAULT_SORT_COLUMN = "srs.created";

    /**
     * A savepoint is in scope when its actual repository is in :repoIds, or the backup object's
     * repository when the savepoint has none. It is also in scope when the backup object's
     * repository is in :repoIds, so savepoints whose actual repository differs from the backup
     * object's are still counted.
     */
    private static final String REPOSITORY_IN_SCOPE =
            "(COALESCE(sp.actualRepositoryId, bo.backupRepositoryId) IN (:repoIds) OR bo.backupRepositoryId IN (:repoIds)) ";

    /**
     * Counts distinct scan ids so join fan-out cannot inflate the total, which matches the GROUP
     * BY on srs.id in the select form.
     */
    private static final String HQL_QUERY_COUNT_TEMPLATE = "SELECT COUNT(DISTINCT srs.id) ";
    /**
     * The column order is the contract with ThreatResultTransformer, which reads each value by
     * position from 0 to 10; adding or moving a column needs matching index changes there.
     */
    private static final String HQL_QUERY_SELECT_TEMPLATE = "SELECT srs.id as id, sp.name as sourceName, srs.scanstatus as type, srs.scanmethod as method, bo.jobName as jobName, sp.created as recoveryDate, srs.created as detectionDate, sp.id as savepointId, bo.id as backupObjectId, repo.id as backupRepositoryId, lo.name as locationName ";

    /**
     * Outer-joins each scan to its savepoint, backup object, repository and location, then keeps
     * only scans of savepoints whose newest scan (largest created) does not have :skipScanstatus.
     * Example: a savepoint with an infected scan at t1 and a clean scan at t2 > t1 drops out
     * entirely; with the order reversed, its rows stay. If several scans share the newest created
     * value, the inner join can repeat rows, which the GROUP BY and COUNT DISTINCT collapse.
     */
    private static final String FROM_TEMPLATE = "FROM SavepointRansomwareScans as srs " +
            "LEFT OUTER JOIN Savepoints as sp ON (sp.id = srs.savepointId) " +
            "LEFT OUTER JOIN BackupObjects as bo ON (bo.id = sp.backupObjectSavepointId) " +
            "LEFT OUTER JOIN BackupRepositories as repo ON repo.id = bo.backupRepositoryId " +
            "LEFT OUTER JOIN Locations as lo ON lo.id = repo.locationId " +
            "INNER JOIN (SELECT srs_inner.savepointId as spId " +
                        "           FROM SavepointRansomwareScans srs_inner " +
                        "           INNER JOIN (SELECT srs_max.savepointId as savepointId, MAX(srs_max.created) as maxCreated " +
                        "           FROM SavepointRansomwareScans srs_max GROUP BY srs_max.savepointId) as latest " +
                        "           ON srs_inner.savepointId = latest.savepointId AND srs_inner.created = latest.maxCreated " +
                        "           WHERE srs_inner.scanstatus != :skipScanstatus) as srs1 ON srs.savepointId = srs1.spId ";

    /**
     * getCurrentSession needs a session bound to the current context, so every method here must
     * run where one is bound, usually inside a transaction.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Get the threat list based on the given param
     * @param getThreatRequest param
     * @return the list of threats
     */
    public List<ThreatBasicDto> getThreatList(GetThreatRequest getThreatRequest) {
        // createQuery fills this map, and it is built per call because its values come from the
        // request.
        Map<String, Object> params = new HashMap<>();
        // true adds the column list, GROUP BY and ORDER BY; the WHERE part is the same one
        // countThreats builds.
        Query query = createQuery(getThreatRequest, true, params);
        // Rows are mapped to ThreatBasicDto by position; paging applies to the grouped and sorted
        // result, with start as a zero-based row offset and count as the page size.
        query.setResultTransformer(new ThreatResultTransformer())
            .setMaxResults(getThreatRequest.getCount())
            .setFirstResult(getThreatRequest.getStart());
        return query.list();
    }

    /**
     * Count the number of threats based on the given param
     * @param getThreatRequest param
     * @return the number of threats
     */
    public int countThreats(GetThreatRequest getThreatRequest) {
        Map<String, Object> params = new HashMap<>();
        Query query = createQuery(getThreatRequest, false, params);
        // The query returns one row with one COUNT value; its numeric type depends on the driver,
        // so it is read through Number, and null gives 0.
        Object value = query.uniqueResult();
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * The createQuery method will build the query statement
     * @param getThreatRequest param which contains sorting and search criteria.
     * @param isSelectQuery is select query or not
     * @param params collector of every created named parameter (name, value). Caller supplies an empty map; createQuery populates it and binds on the Query.
     * @return the built Query.
     */
    private Query createQuery(GetThreatRequest getThreatRequest, boolean isSelectQuery, Map<String, Object> params) {
        // Only the head differs between select and count; both share FROM_TEMPLATE and the filters
        // below.
        StringBuilder queryBuilder = new StringBuilder(
                isSelectQuery ? HQL_QUERY_SELECT_TEMPLATE : HQL_QUERY_COUNT_TEMPLATE);
        queryBuilder.append(FROM_TEMPLATE);

        List<String> whereClauses = new ArrayList<>();

        // Only infected scans are listed; the list is bound as a collection so that IN expands.
        List<Integer> ransomwareScanStatus = new ArrayList<>();
        ransomwareScanStatus.add(SavepointRansomwareScan.SCAN_STATUS.INFECTED.ordinal());
        whereClauses.add("srs.scanstatus in (:types)");
        params.put("types", ransomwareScanStatus);
        // Bound on every call, the count query included, because FROM_TEMPLATE always refers to
        // :skipScanstatus.
        params.put("skipScanstatus", SavepointRansomwareScan.SCAN_STATUS.CLEAN.ordinal());

        // Filters on the repository reached through the backup object, which is narrower than
        // REPOSITORY_IN_SCOPE; savepoints without a backup object are excluded.
        whereClauses.add("repo.id in (:repoIds) and sp.backupObjectSavepointId is not null ");
        params.put("repoIds", getThreatRequest.getAvailableAttachedRepoIds());

        if (!Objects.isNull(getThreatRequest.getMethod())) {
            whereClauses.add(" srs.scanmethod = :method ");
            // The request's method is converted by DtoHelperService to the stored enum and
            // compared by its ordinal.
            params.put("method", DtoHelperService.convertTo(RansomwareScanConfiguration.SCAN_METHOD.class, getThreatRequest.getMethod()).ordinal());
        }

        // Dates are compared as epoch milliseconds, and every bound is inclusive: BETWEEN when
        // both are given, otherwise <= or >=. Example: from 1000 and to 2000 keeps scans created
        // from 1000 through 2000.
        if (!Objects.isNull(getThreatRequest.getFromDateTime()) || !Objects.isNull(getThreatRequest.getToDateTime())) {
            boolean isFromDateTime = !Objects.isNull(getThreatRequest.getFromDateTime());
            boolean isToDateTime = !Objects.isNull(getThreatRequest.getToDateTime());
            boolean isBothDateTime = isFromDateTime && isToDateTime;

            if (isBothDateTime) {
                whereClauses.add(" srs.created BETWEEN :fromDateTime AND :toDateTime ");
                params.put("fromDateTime", getThreatRequest.getFromDateTime().getMillis());
                params.put("toDateTime", getThreatRequest.getToDateTime().getMillis());
            } else {
                if (isToDateTime) {
                    whereClauses.add(" srs.created <= :toDateTime ");
                    params.put("toDateTime", getThreatRequest.getToDateTime().getMillis());
                } else if (isFromDateTime) {
                    whereClauses.add(" srs.created >= :fromDateTime ");
                    params.put("fromDateTime", getThreatRequest.getFromDateTime().getMillis());
                }
            }
        }

        // A null or empty location list adds no filter, since CollectionUtils.isNotEmpty is false
        // for both.
        if (CollectionUtils.isNotEmpty(getThreatRequest.getLocationIds())) {
            whereClauses.add(" lo.id in (:locationIds) ");
            params.put("locationIds", getThreatRequest.getLocationIds());
        }

        // All filters are joined with AND, so each one narrows the result.
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }
        // Case-insensitive substring match on source, job or location name: "Prod" becomes %prod%,
        // and a row matches if any of the three names contains it. Null text adds no condition.
        if (!Objects.isNull(getThreatRequest.getSearchText())) {
            // Uses AND when other clauses exist, so the search narrows the result rather than
            // widening it.
            queryBuilder.append(CollectionUtils.isNotEmpty(whereClauses) ? " AND " : " WHERE ");
            queryBuilder.append("( (lower(sp.name) LIKE :searchText) OR (lower(bo.jobName) LIKE :searchText) OR (lower(lo.name) LIKE :searchText) ) ");
            params.put("searchText", "%" + getThreatRequest.getSearchText().toLowerCase() + "%");
        }

        if (isSelectQuery) {
            // Groups by every selected column, which collapses rows the joins duplicated into one
            // per scan.
            queryBuilder.append(" GROUP BY srs.id, sp.name, srs.scanstatus, srs.scanmethod, bo.jobName, sp.created, srs.created, sp.id, bo.id, repo.id, lo.name");
            // The sort column is spliced into the SQL rather than bound, so every value in
            // SORTABLE_COLUMN_MAP, and the default, must be a column expression valid in this
            // query; the direction comes only from the boolean.
            String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                    SORTABLE_COLUMN_MAP, getThreatRequest.getSortColumnName(), DEFAULT_SORT_COLUMN);
            queryBuilder.append(" ORDER BY ").append(safeSortColumn).append(getThreatRequest.isSortAsc() ? " ASC " : " DESC ");
        }

        // This is native SQL, so table and column names are database names, not mapped entities.
        Query query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        query.setCacheable(false);
        // Every named parameter the SQL uses has to be in params by this point.
        bindParameters(query, params);
        return query;
    }

    /**
     * Collections go through setParameterList so that an IN (:name) placeholder expands to one
     * value per element; other values bind as single parameters. Binding is by name, so map order
     * does not matter.
     */
    private static void bindParameters(Query query, Map<String, Object> params) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Collection) {
                query.setParameterList(entry.getKey(), (Collection) value);
            } else {
                query.setParameter(entry.getKey(), value);
            }
        }
    }

    /**
     * return Breakdown of tiles by Infected, NoThreatDetected, Clean and not scanned
     * @param availableAttachedRepoIds repositories in scope of current user.
     * @return Breakdown of tiles by Infected, NoThreatDetected, Clean and not scanned
     */
    public List<Object[]> getThreatStatisticData(List<Long> availableAttachedRepoIds) {
        // Returns one row of four counts: savepoints whose effective status is infected, no threat
        // detected or clean, and savepoints that were not scanned.
        StringBuilder queryBuilder = new StringBuilder();
        // For each savepoint in scope, scans are ranked by id rather than by time. With no
        // infected scan, the status is that of the highest-id scan; otherwise it is clean when a
        // clean scan has a higher id than the last infected one, else infected. Example: ids 5
        // infected, 9 clean and 12 no threat detected give clean; ids 5 clean and 9 infected give
        // infected. COALESCE turns the null of SUM over no rows into 0.
        queryBuilder.append("SELECT ")
        .append("COALESCE(SUM(CASE WHEN effective_status = :infected THEN 1 ELSE 0 END), 0) AS infectedCount, ")
        .append("COALESCE(SUM(CASE WHEN effective_status = :noThreatDetected THEN 1 ELSE 0 END), 0) AS noThreatDetectedCount, ")
        .append("COALESCE(SUM(CASE WHEN effective_status = :clean THEN 1 ELSE 0 END), 0) AS cleanCount, ")
        .append("(SELECT COUNT(*) FROM Savepoints AS sp ")
        .append("LEFT OUTER JOIN BackupObjects AS bo ON bo.id = sp.backupObjectSavepointId ")
        .append("WHERE ").append(REPOSITORY_IN_SCOPE).append(" ")
        .append("AND sp.backupObjectSavepointId IS NOT NULL ")
        .append("AND sp.id NOT IN (SELECT DISTINCT savepointId FROM SavepointRansomwareScans) ")
        .append("AND bo.hvType IN (:hvTypes)) AS notScannedCount ")
        .append("FROM ( ")
        .append("SELECT t.savepointId, CASE ")
        .append("WHEN t.last_infected_id IS NULL THEN latest_srs.scanStatus ")
        .append("WHEN t.last_clean_id IS NOT NULL AND t.last_clean_id > t.last_infected_id THEN :clean ELSE :infected END AS effective_status ")
        .append("FROM ( ")
        .append("SELECT srs.savepointId, ")
        .append("MAX(CASE WHEN srs.scanStatus = :infected THEN srs.Id END) AS last_infected_id, ")
        .append("MAX(CASE WHEN srs.scanStatus = :clean THEN srs.Id END) AS last_clean_id, ")
        .append("MAX(srs.Id) AS latest_id FROM SavepointRansomwareScans srs ")
        .append("WHERE srs.savepointId IN ( ")
        .append("SELECT sp.id FROM Savepoints sp ")
        .append("JOIN BackupObjects bo ON bo.id = sp.backupObjectSavepointId ")
        .append("WHERE ").append(REPOSITORY_IN_SCOPE).append(" AND sp.backupObjectSavepointId IS NOT NULL ")
        .append(") GROUP BY srs.savepointId ")
        .append(") t JOIN SavepointRansomwareScans latest_srs ")
        .append("ON latest_srs.savepointId = t.savepointId AND latest_srs.Id = t.latest_id ")
        .append(") per_savepoint ");

        Query query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        query.setCacheable(false);
        // Used only by the not-scanned subquery, so only savepoints of these hypervisor types
        // count as not scanned.
        query.setParameterList("hvTypes", getRansomwareScanSupportedHvTypes());
        // One named parameter fills both copies of REPOSITORY_IN_SCOPE.
        query.setParameterList("repoIds", availableAttachedRepoIds);
        query.setParameter("infected", SavepointRansomwareScan.SCAN_STATUS.INFECTED.ordinal());
        query.setParameter("noThreatDetected", SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED.ordinal());
        query.setParameter("clean", SavepointRansomwareScan.SCAN_STATUS.CLEAN.ordinal());
        // One row with the four counts in select order; the element types depend on the driver.
        return (List<Object[]>) query.list();
    }

    /**
     * @param scanStatus Clean Status or Infected Status or NoThreatDetected Status or NotScanned Status
     * @param availableAttachedRepoIds repositories in scope of current user.
     * @return count of specific statistic Data by scan status.
     */
    public int getStatisticDataByScanStatus(SavepointRansomwareScan.SCAN_STATUS scanStatus, List<Long> availableAttachedRepoIds) {
        // Counts savepoints in scope whose effective status, derived as in getThreatStatisticData,
        // equals scanStatus. No hypervisor filter applies, and savepoints without scans never
        // match.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT COUNT(*) AS matchedCount ")
        .append("FROM ( ")
        .append("SELECT CASE ")
        .append("WHEN t.last_infected_id IS NULL THEN latest_srs.scanStatus ")
        .append("WHEN t.last_clean_id IS NOT NULL AND t.last_clean_id > t.last_infected_id THEN :clean ELSE :infected END AS effective_status ")
        .append("FROM ( ")
        .append("SELECT srs.savepointId, ")
        .append("MAX(CASE WHEN srs.scanStatus = :infected THEN srs.Id END) AS last_infected_id, ")
        .append("MAX(CASE WHEN srs.scanStatus = :clean    THEN srs.Id END) AS last_clean_id, ")
        .append("MAX(srs.Id) AS latest_id FROM SavepointRansomwareScans srs ")
        .append("WHERE srs.savepointId IN ( ")
        .append("SELECT sp.id FROM Savepoints sp ")
        .append("JOIN BackupObjects bo ON bo.id = sp.backupObjectSavepointId ")
        .append("WHERE ").append(REPOSITORY_IN_SCOPE).append(" AND sp.backupObjectSavepointId IS NOT NULL ")
        .append(") GROUP BY srs.savepointId ")
        .append(") t JOIN SavepointRansomwareScans latest_srs ")
        .append("ON latest_srs.savepointId = t.savepointId AND latest_srs.Id = t.latest_id ")
        .append(") per_savepoint ")
        .append("WHERE per_savepoint.effective_status = :scanStatus ");

        Query query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        query.setCacheable(false);
        // scanStatus is compared by ordinal, while infected and clean feed the status derivation
        // whatever status is asked for.
        query.setParameter("scanStatus", scanStatus.ordinal());
        query.setParameter("infected", SavepointRansomwareScan.SCAN_STATUS.INFECTED.ordinal());
        query.setParameter("clean", SavepointRansomwareScan.SCAN_STATUS.CLEAN.ordinal());
        query.setParameterList("repoIds", availableAttachedRepoIds);
        Object value = query.uniqueResult();
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * Get scannedCount and notScannedCount.
     * @param availableAttachedRepoIds repositories in scope of current user.
     * @return rows containing the scannedCount and notScannedCount values.
     */
    public List<Object[]> getScanStatusStatisticData(List<Long> availableAttachedRepoIds) {
        // scannedCount counts scans that are the newest of their savepoint by created time, one
        // per savepoint unless two scans share that time. notScannedCount counts savepoints
        // without scans, limited to supported hypervisor types. Both filter on the repository
        // reached through the backup object, not on REPOSITORY_IN_SCOPE.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ")
        .append("(SELECT COUNT(*) FROM SavepointRansomwareScans as srs ")
        .append("LEFT OUTER JOIN (SELECT max(srs1.created) as maxCreated, savepointId as spId ")
        .append("FROM SavepointRansomwareScans as srs1 ")
        .append("LEFT OUTER JOIN Savepoints as sp ON sp.id = srs1.savepointId ")
        .append("LEFT OUTER JOIN BackupObjects as bo ON bo.id = sp.backupObjectSavepointId ")
        .append("LEFT OUTER JOIN BackupRepositories as repo ON repo.id = bo.backupRepositoryId ")
        .append("WHERE repo.id in :repoIds ")
        .append("and sp.backupObjectSavepointId is not null group by savepointId ")
        .append("order by maxCreated desc) as srs2 ON srs.savepointId = srs2.spId ")
        .append("WHERE srs.created = srs2.maxCreated) as scannedCount, ")
        .append("(SELECT COUNT(*) FROM Savepoints as sp ")
        .append("LEFT OUTER JOIN BackupObjects as bo ON bo.id = sp.backupObjectSavepointId ")
        .append("LEFT OUTER JOIN BackupRepositories as repo ON repo.id = bo.backupRepositoryId ")
        .append("WHERE repo.id in :repoIds ")
        .append("and sp.backupObjectSavepointId is not null ")
        .append("AND sp.id not in (select distinct savepointId from SavepointRansomwareScans) ")
        .append("AND bo.hvType in :hvTypes) as notScannedCount ");

        Query query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        query.setCacheable(false);
        query.setParameterList("hvTypes", getRansomwareScanSupportedHvTypes());
        // The same list fills the repository filter of both subqueries.
        query.setParameterList("repoIds", availableAttachedRepoIds);
        return (List<Object[]>) query.list();
    }

    /**
     * Builds a new list on each call holding the ordinals of seven hypervisor types. They are
     * compared with bo.hvType, so the order of CommonConstants.HvType must match the stored
     * values.
     */
    private List<Integer> getRansomwareScanSupportedHvTypes() {
        List<Integer> hvTypes = new ArrayList<>();
        hvTypes.add(CommonConstants.HvType.VMWARE.ordinal());
        hvTypes.add(CommonConstants.HvType.VCLOUD.ordinal());
        hvTypes.add(CommonConstants.HvType.HYPERV.ordinal());
        hvTypes.add(CommonConstants.HvType.NUTANIX.ordinal());
        hvTypes.add(CommonConstants.HvType.PROXMOX.ordinal());
        hvTypes.add(CommonConstants.HvType.AWS.ordinal());
        hvTypes.add(CommonConstants.HvType.PHYSICAL.ordinal());

        return hvTypes;
    }

    /**
     * Returns infection events within the given date range for the given repositories.
     * @param fromDate start of the date range.
     * @param toDate   end of the date range.
     * @param repoIds  repositories in scope of the current user.
     * @return list of DateTime representing each infection occurrence.
     */
    public List<DateTime> getInfectedStatisticTrackingData(DateTime fromDate, DateTime toDate, List<Long> repoIds) {
        // Branch 1: infected scans of existing recoveries (SavepointRansomwareScans)
        StringBuilder strBuilder = new StringBuilder()
                .append(" SELECT srs.created FROM SavepointRansomwareScans as srs ")
                .append(" LEFT OUTER JOIN Savepoints as sp ON sp.id = srs.savepointId ")
                .append(" LEFT OUTER JOIN BackupObjects as bo ON bo.id = sp.backupObjectSavepointId ")
                .append(" LEFT OUTER JOIN BackupRepositories as repo ON repo.id = bo.backupRepositoryId ")
                .append(" WHERE srs.scanStatus = :scanStatus ")
                .append("AND srs.created >= :fromDate AND srs.created <= :toDate ")
                .append("   AND repo.id IN (:repoIds) AND sp.backupObjectSavepointId IS NOT NULL ")
                .append(" UNION ")
                // Branch 2: active entries of the infected history table
                .append(" SELECT h.infectedDate FROM SavepointRansomwareScanInfectedHistory as h ")
                .append(" INNER JOIN BackupRepositories as repo ON repo.uuid = h.repositoryUuid ")
                .append(" WHERE h.isActive = :isActive ")
                .append("AND h.infectedDate >= :fromDate AND h.infectedDate <= :toDate ")
                .append("   AND repo.id IN (:repoIds) ");

        // Combines infected scans of recoveries in scope with active entries of the infected
        // history table, which are matched to a repository by uuid. Both ranges are inclusive
        // epoch milliseconds. UNION drops duplicate timestamps, so two infections at the same
        // millisecond count once.
        Query query = sessionFactory.getCurrentSession().createSQLQuery(strBuilder.toString());
        query.setCacheable(false);
        query.setParameter("scanStatus", SavepointRansomwareScan.SCAN_STATUS.INFECTED.ordinal());
        // Both branches share the same range parameters.
        query.setParameter("fromDate", fromDate.getMillis());
        query.setParameter("toDate", toDate.getMillis());
        query.setParameter("isActive", true);
        query.setParameterList("repoIds", repoIds);

        // The query returns one column, so each element is the raw value; it is cast to
        // BigInteger, and a null becomes epoch 0.
        List<Object> resultList = query.list();
        return resultList.stream()
                .map(obj -> new DateTime(obj != null ? ((BigInteger) obj).longValue() : 0L))
                .collect(Collectors.toList());
    }

}
